// Stand-in for the multi-entry import framework's template event.
package kd.hrmp.hies.multientry.common.plugin.impt;

public class BeforeCreateTemplateEventArgs {
}
