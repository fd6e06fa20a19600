// Stand-in host: the runner. Loads a scenario, opens its form or list from the registry, plays its
// steps on the topmost open view and prints the transcript, the model's values and the changed rows.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;

public final class Host {
    private FormView root;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        Host host = run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        for (String line : Transcript.lines()) {
            System.out.println(line);
        }
        for (String line : host.summary()) {
            System.out.println(line);
        }
    }

    /** Loads the scenario and opens its form, without playing the steps. */
    public static Host start(String scenarioJson) {
        return start(JSON.parseObject(scenarioJson));
    }

    private static Host start(JSONObject scenario) {
        Transcript.clear();
        Db.reset();
        FormView.reset();
        Session.load(scenario);
        if (scenario.getJSONObject("data") != null) {
            Db.load(scenario.getJSONObject("data"));
        }
        kd.bos.fileservice.FileService.reset();
        kd.bos.cache.TempFileCache.reset();
        if (scenario.getJSONObject("files") != null) {
            for (Map.Entry<String, Object> file : scenario.getJSONObject("files").entrySet()) {
                kd.bos.fileservice.FileService.put(file.getKey(), String.valueOf(file.getValue()).getBytes(StandardCharsets.UTF_8));
            }
        }
        Host host = new Host();
        // a form opened by a caller (its "from" form) is that form's child, the root of the run
        JSONObject from = scenario.getJSONObject("open").getJSONObject("from");
        host.root = open(scenario.getJSONObject("open"), from == null ? null : open(from, null));
        return host;
    }

    /** Loads the scenario, opens its form and plays all its steps. */
    public static Host run(String scenarioJson) {
        JSONObject scenario = JSON.parseObject(scenarioJson);
        Host host = start(scenario);
        // a page that did not open (cancelled or refused) takes no steps: the run ends there
        if (scenario.getJSONArray("steps") != null && FormView.OPEN.contains(host.root)) {
            for (Object step : scenario.getJSONArray("steps")) {
                host.play((JSONObject) step);
            }
        }
        return host;
    }

    private static FormView open(JSONObject open, FormView parent) {
        FormShowParameter param;
        if (open.containsKey("list")) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(Registry.entity(open.getString("list")));
            lp.setFormId(open.containsKey("form") ? open.getString("form") : open.getString("list"));
            lp.setLookUp(open.getBooleanValue("lookup"));
            param = lp;
        } else {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(open.getString("form"));
            bp.setPkId(open.getLong("pk"));
            // a caller that checked the user's rights on the record opens it with right
            bp.setHasRight(open.getBooleanValue("hasRight"));
            param = bp;
        }
        String status = open.getString("status");
        param.setStatus(status != null ? OperationStatus.valueOf(status)
                : open.containsKey("pk") || open.containsKey("list") ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        JSONObject params = open.getJSONObject("params");
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                Object v = e.getValue();
                if (v instanceof JSONObject && ((JSONObject) v).containsKey("base64")) {
                    // rows the caller hands over serialized: the Base64 of an entry of the named type
                    JSONObject rows = (JSONObject) v;
                    param.setCustomParam(e.getKey(), kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(
                            Db.value(null, rows.getString("type"), rows.getJSONArray("base64"))));
                    continue;
                }
                param.setCustomParam(e.getKey(), v instanceof Integer ? v : Db.value(null, e.getKey(), v));
            }
        }
        if (parent != null) {
            param.getOpenStyle().setShowType(ShowType.Modal);
        }
        FormView view = FormView.create(param, parent);
        Transcript.add("open " + (param.getFormId() == null ? open.getString("list") : param.getFormId())
                + (param instanceof ListShowParameter ? " list" : "") + " (" + param.getStatus() + ")");
        view.open();
        return view;
    }

    public FormView root() {
        return root;
    }

    /** The topmost open view, where steps are played; a page embedded in a container belongs to its parent. */
    public FormView top() {
        for (int i = FormView.OPEN.size() - 1; i >= 0; i--) {
            if (FormView.OPEN.get(i).getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer) {
                return FormView.OPEN.get(i);
            }
        }
        return root;
    }

    /** The n-th open page of a form (a page embedded in a container of the topmost view). */
    public FormView embedded(String formId, int n) {
        List<FormView> pages = new ArrayList<>();
        for (FormView v : FormView.OPEN) {
            if (formId.equals(v.getFormId())) {
                pages.add(v);
            }
        }
        return pages.get(n);
    }

    /** Plays one step on the topmost open view. */
    public void play(JSONObject step) {
        FormView view = step.containsKey("in") ? embedded(step.getString("in"), step.getIntValue("at")) : top();
        if (step.containsKey("select") && step.containsKey("entry")) {
            ((EntryGrid) view.getControl(step.getString("entry"))).selectRows(step.getJSONArray("select").toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray());
        } else if (step.containsKey("select") && view instanceof ReportView) {
            ((ReportView) view).selectRows(step.getJSONArray("select").toJavaList(Integer.class));
        } else if (step.containsKey("select")) {
            ((ListView) view).select(step.getJSONArray("select"));
        }
        if (step.containsKey("init")) {
            view.getModel().beginInit();
            for (Map.Entry<String, Object> e : step.getJSONObject("init").entrySet()) {
                view.getModel().setValue(e.getKey(), Db.value(view.getEntityId(), e.getKey(), e.getValue()));
            }
            view.getModel().endInit();
        }
        if (step.containsKey("set")) {
            String field = step.getString("set");
            Object value = Db.value(view.getEntityId(), field, step.get("value"));
            if (step.containsKey("row")) {
                // the user edits a cell of that row: the row gets the focus first
                String entry = ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).entryOf(field);
                if (entry != null) {
                    view.getModel().setEntryCurrentRowIndex(entry, step.getIntValue("row"));
                }
                view.getModel().setValue(field, value, step.getIntValue("row"));
            } else {
                view.getModel().setValue(field, value);
            }
        } else if (step.containsKey("click")) {
            view.click(step.getString("click"));
        } else if (step.containsKey("item")) {
            view.itemClick(step.getString("toolbar"), step.getString("item"));
        } else if (step.containsKey("operation")) {
            if (step.containsKey("entry") && step.containsKey("row")) {
                // an operation of a row's operation column: the row gets the focus first
                view.getModel().setEntryCurrentRowIndex(step.getString("entry"), step.getIntValue("row"));
            }
            view.invokeOperation(step.getString("operation"));
        } else if (step.containsKey("lookup")) {
            view.lookup(step.getString("lookup"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("pick")) {
            ((ListView) view).select(step.getJSONArray("pick"));
            view.click("btnok");
        } else if (step.containsKey("search")) {
            List<QFilter> headFilters = new ArrayList<>();
            if (step.getJSONArray("headFilters") != null) {
                for (Object f : step.getJSONArray("headFilters")) {
                    com.alibaba.fastjson.JSONArray c = (com.alibaba.fastjson.JSONArray) f;
                    headFilters.add(new QFilter(c.getString(0), c.getString(1), Db.value(null, null, c.get(2))));
                }
            }
            ((ReportView) view).search(headFilters);
        } else if (step.containsKey("export") && !(view instanceof ReportView)) {
            kd.hrmp.hies.multientry.core.EntryExportEngine.exportRows(view, step.getString("export"));
        } else if (step.containsKey("export")) {
            ((ReportView) view).export();
        } else if (step.containsKey("tab")) {
            ((kd.bos.form.container.Tab) view.getControl(step.getString("tab"))).activeTab(step.getString("key"));
        } else if (step.containsKey("show")) {
            // the page's own button opens a form as its modal child
            FormShowParameter show = new FormShowParameter();
            show.setFormId(step.getString("show"));
            show.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(show);
        } else if (step.containsKey("custom")) {
            view.customEvent(step.getString("custom"), step.getString("event"), step.getString("args"));
        } else if (step.containsKey("tips")) {
            view.showTips(step.getString("tips"), step.getString("form"));
        } else if (step.containsKey("cell")) {
            ((EntryGrid) view.getControl(step.getString("entry"))).cellClick(step.getString("cell"), step.getIntValue("row"));
        } else if (step.containsKey("hyperlink") && step.containsKey("entry")) {
            ((EntryGrid) view.getControl(step.getString("entry"))).hyperLinkClick(step.getString("hyperlink"), step.getIntValue("row"));
        } else if (step.containsKey("hyperlink")) {
            ((ListView) view).hyperlink(step.getString("hyperlink"));
        } else if (step.containsKey("client")) {
            List<Object> args = new ArrayList<>();
            for (Object a : step.getJSONArray("args")) {
                args.add(Db.value(null, null, a));
            }
            view.clientCall(step.getString("client"), step.getString("method"), args);
        } else if (step.containsKey("upload")) {
            kd.bos.form.control.AttachmentPanel panel = view.getControl(step.getString("upload"));
            for (Object file : step.getJSONArray("files")) {
                panel.upload(new java.util.LinkedHashMap<>((JSONObject) file));
            }
            Transcript.add("upload to " + step.getString("upload") + ": " + step.getJSONArray("files").size() + " file(s)");
        } else if (step.containsKey("import")) {
            kd.hrmp.hies.multientry.core.EntryImportEngine.importRows(view, step.getString("import"), step.getJSONArray("rows"));
        } else if (step.containsKey("remove")) {
            kd.bos.form.control.AttachmentPanel panel = view.getControl(step.getString("remove"));
            for (Map<String, Object> file : panel.shown()) {
                if (String.valueOf(file.get("uid")).equals(step.getString("uid"))) {
                    Transcript.add("remove from " + step.getString("remove") + ": " + file.get("name"));
                    panel.remove(file);
                    break;
                }
            }
        } else if (step.containsKey("confirm")) {
            view.answer(MessageBoxResult.valueOf(step.getString("confirm")));
        } else if (step.containsKey("returnData")) {
            Object data = step.get("returnData");
            view.returnDataToParent(data instanceof JSONObject ? new java.util.HashMap<>((JSONObject) data) : data);
        } else if (step.containsKey("close")) {
            view.close();
        }
    }

    /** The root view's model values, its hidden controls and the database rows that changed. */
    public List<String> summary() {
        List<String> out = new ArrayList<>();
        out.add("-- model of " + root.getFormId());
        DynamicObject data = root.getModel().getDataEntity();
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            out.add(e.getKey() + " = " + Transcript.show(e.getValue()));
        }
        if (!root.getHidden().isEmpty()) {
            out.add("-- hidden on " + root.getFormId() + ": " + root.getHidden());
        }
        out.add("-- database changes");
        out.addAll(Db.changes());
        return out;
    }
}
