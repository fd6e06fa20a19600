/*
 * Reads the anonymous evaluation configuration, generates numbered anonymous accounts with random
 * passwords, and checks which evaluators already have evaluation records before they are removed.
 * Every result is wrapped in a ResponseDTO. Account generation reads loosely typed parameters
 * through intValue and isTrue and builds the password character pools. It then hands those pools
 * to password, which draws from one shared SecureRandom.
 */
package kd.sihc.soecadm.business.domain.demeval.impl;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalHandleDomainService;

/**
 * 民主测评处理领域服务
 */
public class DemEvalHandleDomainServiceImpl implements IDemEvalHandleDomainService {

    /**
     * 匿名评价配置、测评记录（评价者在测评任务中的评价信息）
     */
    private static final HRBaseServiceHelper ANONCONFIG_HELPER = new HRBaseServiceHelper("soeem_anonconfig");
    /**
     * Evaluation records are matched on task, content, evaluator and evaluator type in
     * delEvalPerVerify.
     */
    private static final HRBaseServiceHelper EVALRECORD_HELPER = new HRBaseServiceHelper("soeem_evalrecord");

    private static final String DIGITS = "0123456789";
    private static final String LETTERS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String SYMBOLS = "!@#$%&*";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public ResponseDTO<DynamicObject> getAnonConfig() {
        // Every configuration row is read in id order, but only the first is returned, so with
        // several rows the lowest id wins.
        DynamicObject[] configs = ANONCONFIG_HELPER.query("id,accountletter,accountnumdigit,pwdletter,pwdspecialsymbol,pwdnumdigit,"
                + "nologinsetting,anonmode,wordlength,displayversion", new QFilter[0], "id");
        // An empty table gives a failure with null data and a localized message.
        if (configs.length == 0) {
            return ResponseDTO.fail(null, ResManager.loadKDString("未找到匿名评价配置。", "DemEvalHandleDomainServiceImpl_0",
                    "sihc-soecadm-business"));
        }
        return ResponseDTO.success(configs[0]);
    }

    @Override
    public ResponseDTO<List<Map<String, Object>>> generateAnonAccount(Map<String, Object> accountParams) {
        // Values may arrive as numbers or strings. A missing or blank value counts as 0 and fails
        // the check below, while non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        int accountSize = intValue(accountParams.get("accountsize"));
        int pwdLength = intValue(accountParams.get("pwdnumdigit"));
        if (accountSize <= 0 || pwdLength <= 0) {
            return ResponseDTO.fail(null, ResManager.loadKDString("评价者人数和密码位数须大于0。", "DemEvalHandleDomainServiceImpl_1",
                    "sihc-soecadm-business"));
        }
        String prefix = accountParams.get("accountletter") == null ? "" : String.valueOf(accountParams.get("accountletter"));
        int numDigit = intValue(accountParams.get("accountnumdigit"));
        // Digits are always present and come first. Letters and symbols are added only when their
        // flags are set, and this order decides which kinds password guarantees.
        List<String> pools = new ArrayList<>(3);
        pools.add(DIGITS);
        if (isTrue(accountParams.get("pwdletter"))) {
            pools.add(LETTERS);
        }
        if (isTrue(accountParams.get("pwdspecialsymbol"))) {
            pools.add(SYMBOLS);
        }
        List<Map<String, Object>> accounts = new ArrayList<>(accountSize);
        for (int index = 1; index <= accountSize; index++) {
            Map<String, Object> account = new HashMap<>(2);
            // Example: prefix "A", accountnumdigit 3 and index 7 give "A007". %0Nd is only a
            // minimum width, so index 1000 gives "A1000". With 0 or fewer digits the plain number
            // is used.
            account.put("account", prefix + (numDigit > 0 ? String.format("%0" + numDigit + "d", index) : String.valueOf(index)));
            account.put("accountPwd", password(pools, pwdLength));
            accounts.add(account);
        }
        return ResponseDTO.success(accounts);
    }

    @Override
    public ResponseDTO<Long> delEvalPerVerify(List<Map<String, Object>> delEvalPerVerifyParam) {
        // Names of evaluators that already have records, joined with "、" to form the failure
        // message.
        StringJoiner names = new StringJoiner("、");
        long hasDataCount = 0L;
        for (Map<String, Object> delEvalPer : delEvalPerVerifyParam) {
            QFilter filter = new QFilter("evaltask", "=", delEvalPer.get("evalTaskId"));
            filter.and(new QFilter("evalcontentid", "=", delEvalPer.get("evalContentId")));
            filter.and(new QFilter("evaluatorid", "=", delEvalPer.get("businessId")));
            filter.and(new QFilter("evaluatortype", "=", delEvalPer.get("businessType")));
            // One existence query per evaluator; each match counts toward the failure.
            if (EVALRECORD_HELPER.isExists(filter)) {
                names.add(String.valueOf(delEvalPer.get("businessName")));
                hasDataCount++;
            }
        }
        // An empty list or no matches gives success with 0. Otherwise fail carries the count, e.g.
        // two matches give data 2 and the message "A、B".
        return hasDataCount == 0L ? ResponseDTO.success(0L) : ResponseDTO.fail(hasDataCount, names.toString());
    }

    /**
     * 密码：每类字符至少一个，其余取自全部可用字符，再打乱顺序
     */
    private static String password(List<String> pools, int length) {
        List<Character> chars = new ArrayList<>(length);
        String all = String.join("", pools);
        for (int index = 0; index < length; index++) {
            // The first pools.size() characters take one from each pool and the rest come from all
            // pools joined. With length 2 and three pools, only a digit and a letter are
            // guaranteed.
            String pool = index < pools.size() ? pools.get(index) : all;
            chars.add(pool.charAt(RANDOM.nextInt(pool.length())));
        }
        // Shuffling moves the guaranteed characters off the front, where they would otherwise sit
        // in pool order.
        Collections.shuffle(chars, RANDOM);
        StringBuilder password = new StringBuilder(length);
        chars.forEach(password::append);
        return password.toString();
    }

    private static int intValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Strings are trimmed before parsing, so " 4 " gives 4.
        return value == null || String.valueOf(value).trim().isEmpty() ? 0 : Integer.parseInt(String.valueOf(value).trim());
    }

    private static boolean isTrue(Object value) {
        // Only Boolean.TRUE, "1" or "true" count as set; "TRUE" or the number 1 are false.
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }
}
