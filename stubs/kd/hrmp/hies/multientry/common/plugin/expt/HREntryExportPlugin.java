// Stand-in for the multi-entry export framework's plug-in: the hooks it calls, in the order the
// stand-in EntryExportEngine calls them.
package kd.hrmp.hies.multientry.common.plugin.expt;

public interface HREntryExportPlugin {
    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
