// Stand-in for the scheduler's job types.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
