// Stand-in for the platform's report column sort and filter settings.
package kd.bos.report.events;

public class SortAndFilterEvent {
}
