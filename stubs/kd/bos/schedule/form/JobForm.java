// Stand-in for the realtime job form: the job runs at once and the close callback gets its task info.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import standin.Transcript;

public final class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        JobInfo job = jobFormInfo.getJobInfo();
        Transcript.add("job " + job.getName() + " runs " + job.getTaskClassname());
        AbstractTask task;
        try {
            // The task runs at once on the calling thread and its end goes straight to the close
            // callback, whereas the platform's scheduler runs a realtime job in the background
            // behind a progress form.
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task not loadable: " + job.getTaskClassname(), e);
        }
        task.execute(RequestContext.get(), job.getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(job.getId());
        taskInfo.setJobId(job.getId());
        taskInfo.setTaskEnd(true);
        taskInfo.setData(JSON.toJSONString(task.getCustomData()));
        Transcript.add("job " + job.getName() + " ended: " + taskInfo.getData());
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        if (callBack != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            ((FormView) parentView).closedCallBack(callBack, parentView, returnData);
        }
    }
}
