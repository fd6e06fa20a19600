package kd.sihc.soecadm.common.constants.demeval;

import java.util.Collections;
import java.util.List;

/**
 * 民主测评常量
 */
public interface DemEvalConstants {

    /**
     * 民主测评可选的测评模板所属测评场景（干部民主测评）
     */
    List<Long> TEMP_EVALSCEN_ID = Collections.singletonList(1020L);
}
