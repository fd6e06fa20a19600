/*
 * Computes the allowed job-grade or job-level ids for F7 lists on several forms and adds them to
 * the event as an id-in filter. The public entry points differ in where they read from: the
 * current row of aentryentity (prefix a) or naentryentity (prefix na), the header, a tentryentity
 * row, or a dispatch row. Each path resolves a job, taken directly when the posting pattern is 2
 * or else from the position's job. getJobRange then reads that job's jobgrades or joblevels. A
 * null range means no job was found and leaves the list unfiltered.
 */
package kd.sihc.soecadm.business.domain.appremreg.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * 职等、职级的选择范围：由任职方式所指的职务决定（任职方式为职务时取所选职务，否则取所选岗位的职务）。
 * 字段以同一前缀成组，如 tpostpattern、tposition、tjob、tjobgrade、tjoblevel。
 */
public final class JobSelectDomainService {

    /**
     * Also used as a suffix: getJobRange reads the target plus s, so this gives jobgrades.
     */
    private static final String JOB_GRADE = "jobgrade";

    private static final String JOB_LEVEL = "joblevel";

    /**
     * 临时职位分录
     */
    private static final String COLL_ENTRY = "tentryentity";

    /**
     * 拟任职分录
     */
    private static final String APP_ENTRY = "aentryentity";

    /**
     * 讨论决定的人员信息分录（岗位信息方式在表头 apostpattern）
     */
    private static final String DISCDECI_ENTRY = "naentryentity";

    /**
     * 派遣完成的暂停任职分录（岗位、职位以 suspended 为前缀）
     */
    private static final String DISP_SUSPEND_ENTRY = "dispatchsuspend";

    /**
     * 派遣的任免分录
     */
    private static final String DISP_ENTRY = "dispbatchapprem";

    private JobSelectDomainService() {
    }

    public static List<Long> getJobGradeF7Range(IFormView view) {
        return getViewF7Range(view, JOB_GRADE);
    }

    public static List<Long> getJobLevelF7Range(IFormView view) {
        return getViewF7Range(view, JOB_LEVEL);
    }

    /**
     * 有拟任职分录（任免登记）或人员信息分录（讨论决定）时取分录当前行的范围，岗位信息方式在表头 apostpattern
     * （任免登记表头的 m 字段是确认调动写回的调动信息，不决定拟任职的范围）；否则取表头的（如确认调动、任免协作）
     */
    private static List<Long> getViewF7Range(IFormView view, String target) {
        // The checks are ordered, so a data entity that has aentryentity uses it even if it also
        // has naentryentity.
        if (view.getModel().getDataEntity().containsProperty(APP_ENTRY)) {
            return getEntryF7Range(view, APP_ENTRY, "a", target);
        }
        if (view.getModel().getDataEntity().containsProperty(DISCDECI_ENTRY)) {
            return getEntryF7Range(view, DISCDECI_ENTRY, "na", target);
        }
        // Without either entry, the header itself is searched for grade or level fields.
        return getF7Range(view.getModel().getDataEntity(), target);
    }

    /**
     * 分录当前行的范围：表头岗位信息方式为职务（2）时取行的职务，否则取行的岗位的职务
     *
     * @param prefix 行的岗位、职务字段的前缀，如 aposition、ajob 的 a
     */
    private static List<Long> getEntryF7Range(IFormView view, String entry, String prefix, String target) {
        // Reads the entry's current row; a null row gives no range.
        DynamicObject row = view.getModel().getEntryRowEntity(entry, view.getModel().getEntryCurrentRowIndex(entry));
        if (row == null) {
            return null;
        }
        DynamicObject position = row.getDynamicObject(prefix + "position");
        // The posting pattern is read from the header's apostpattern for both entries, not from
        // the row. For example, apostpattern 2 reads the row's ajob, while any other value reads
        // the job of the row's aposition, or null when it is unset.
        return getJobRange("2".equals(view.getModel().getDataEntity().getString("apostpattern")) ? row.getDynamicObject(prefix + "job")
                : position == null ? null : position.getDynamicObject("job"), target);
    }

    public static List<Long> getCollJobGradeF7Range(IFormView view, int rowIndex) {
        // Reads the given tentryentity row; getF7Range finds that row's field prefix.
        return getF7Range(view.getModel().getEntryRowEntity(COLL_ENTRY, rowIndex), JOB_GRADE);
    }

    public static List<Long> getCollJobLevelF7Range(IFormView view, int rowIndex) {
        return getF7Range(view.getModel().getEntryRowEntity(COLL_ENTRY, rowIndex), JOB_LEVEL);
    }

    public static List<Long> getDispJobGradeF7Range(IFormView view, int rowIndex) {
        return getDispF7Range(view, rowIndex, JOB_GRADE);
    }

    public static List<Long> getDispJobLevelF7Range(IFormView view, int rowIndex) {
        return getDispF7Range(view, rowIndex, JOB_LEVEL);
    }

    public static void handleJobGradeF7SelectEvt(IFormView view, int rowIndex, BeforeF7SelectEvent beforeF7SelectEvent) {
        addRangeFilter(getDispJobGradeF7Range(view, rowIndex), beforeF7SelectEvent);
    }

    public static void handleJobLevelF7SelectEvt(IFormView view, int rowIndex, BeforeF7SelectEvent beforeF7SelectEvent) {
        addRangeFilter(getDispJobLevelF7Range(view, rowIndex), beforeF7SelectEvent);
    }

    /**
     * 派遣分录行的范围：有暂停任职分录时（派遣完成）取其行的 suspendedposition、suspendedjob，否则取任免分录行的
     */
    private static List<Long> getDispF7Range(IFormView view, int rowIndex, String target) {
        // Without dispatchsuspend, the dispbatchapprem row at the same index is searched
        // generically.
        if (!view.getModel().getDataEntity().containsProperty(DISP_SUSPEND_ENTRY)) {
            return getF7Range(view.getModel().getEntryRowEntity(DISP_ENTRY, rowIndex), target);
        }
        DynamicObject row = view.getModel().getEntryRowEntity(DISP_SUSPEND_ENTRY, rowIndex);
        if (row == null) {
            return null;
        }
        DynamicObject job;
        // Here postpattern is read from the suspend row itself, unlike the entry path, which reads
        // it from the header.
        if ("2".equals(row.getString("postpattern"))) {
            job = row.getDynamicObject("suspendedjob");
        } else {
            DynamicObject position = row.getDynamicObject("suspendedposition");
            job = position == null ? null : position.getDynamicObject("job");
        }
        return getJobRange(job, target);
    }

    /**
     * Variant without a row index, so the view's data decides between an entry's current row and
     * the header.
     */
    public static void handleJobGradeF7SelectEvt(IFormView view, BeforeF7SelectEvent beforeF7SelectEvent) {
        addRangeFilter(getJobGradeF7Range(view), beforeF7SelectEvent);
    }

    public static void handleJobLevelF7SelectEvt(IFormView view, BeforeF7SelectEvent beforeF7SelectEvent) {
        addRangeFilter(getJobLevelF7Range(view), beforeF7SelectEvent);
    }

    public static void handleCollJobGradeF7SelectEvt(IFormView view, int rowIndex, BeforeF7SelectEvent beforeF7SelectEvent) {
        addRangeFilter(getCollJobGradeF7Range(view, rowIndex), beforeF7SelectEvent);
    }

    public static void handleCollJobLevelF7SelectEvt(IFormView view, int rowIndex, BeforeF7SelectEvent beforeF7SelectEvent) {
        addRangeFilter(getCollJobLevelF7Range(view, rowIndex), beforeF7SelectEvent);
    }

    private static void addRangeFilter(List<Long> range, BeforeF7SelectEvent beforeF7SelectEvent) {
        // 没有职务时不限制
        if (range != null) {
            // The range holds job-grade or job-level ids, so the F7 list is limited to exactly
            // those ids.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", range));
        }
    }

    /**
     * 职务的职等（jobgrades）或职级（joblevels）范围
     *
     * @param data   表头或分录行
     * @param target jobgrade 或 joblevel
     * @return 范围；没有职务时为 null
     */
    private static List<Long> getF7Range(DynamicObject data, String target) {
        if (data == null) {
            return null;
        }
        String prefix = null;
        // The first property ending in the target sets the prefix; for example, tjobgrade gives
        // prefix t. When several properties match, the order of the property names decides which
        // one wins.
        for (String name : data.getDataEntityType().getPropertyNames()) {
            if (name.endsWith(target)) {
                prefix = name.substring(0, name.length() - target.length());
                break;
            }
        }
        // With no grade or level property there is nothing to limit.
        if (prefix == null) {
            return null;
        }
        // 职等、职级与任职方式不同前缀时（如确认调动的 mjobgrade 与 ppostpattern），任职字段取任职方式的前缀
        List<String> names = data.getDataEntityType().getPropertyNames();
        // When no property ends in postpattern, the grade prefix is kept unchanged.
        if (!names.contains(prefix + "postpattern")) {
            for (String name : names) {
                if (name.endsWith("postpattern")) {
                    prefix = name.substring(0, name.length() - "postpattern".length());
                    break;
                }
            }
        }
        DynamicObject job;
        // Pattern 2 means the job is chosen directly. Otherwise the job comes from the position
        // reference, or is null when no position is set.
        if ("2".equals(data.getString(prefix + "postpattern"))) {
            job = data.getDynamicObject(prefix + "job");
        } else {
            DynamicObject position = data.getDynamicObject(prefix + "position");
            job = position == null ? null : position.getDynamicObject("job");
        }
        return getJobRange(job, target);
    }

    /**
     * 按任职方式所指的对象取职等范围：任职方式为职务（2）时对象就是职务，否则（岗位、标准岗位）取对象的职务
     *
     * @param postPattern 任职方式
     * @param position    职务、岗位或标准岗位
     * @return 范围；没有职务时为 null
     */
    public static List<Long> getJobGradeF7RangeByPosition(String postPattern, DynamicObject position) {
        // A null position gives null. For pattern 2 the object itself is treated as the job;
        // otherwise its job reference is used.
        return getJobRange(position == null || "2".equals(postPattern) ? position : position.getDynamicObject("job"), JOB_GRADE);
    }

    /**
     * 按任职方式所指的对象取职级范围，取法同职等
     *
     * @param postPattern 任职方式
     * @param position    职务、岗位或标准岗位
     * @return 范围；没有职务时为 null
     */
    public static List<Long> getJobLevelF7RangeByPosition(String postPattern, DynamicObject position) {
        return getJobRange(position == null || "2".equals(postPattern) ? position : position.getDynamicObject("job"), JOB_LEVEL);
    }

    private static List<Long> getJobRange(DynamicObject job, String target) {
        if (job == null) {
            return null;
        }
        List<Long> range = new ArrayList<>();
        // The job's multi-valued field is the target plus s, for example jobgrades. A value that
        // is not a collection leaves the range empty rather than null.
        Object scope = job.get(target + "s");
        if (scope instanceof Collection) {
            for (Object item : (Collection<?>) scope) {
                // Elements may be loaded objects or raw ids. Objects contribute their primary key,
                // and raw values must be Numbers. For example, items [object with pk 5, 7L] give
                // [5, 7].
                range.add(item instanceof DynamicObject ? ((Number) ((DynamicObject) item).getPkValue()).longValue()
                        : ((Number) item).longValue());
            }
        }
        return range;
    }
}
