// Stand-in for the platform's field editor control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import standin.Registry;
import standin.Transcript;

public class FieldEdit extends Control {
    private boolean mustInput;
    private IDataModel model;
    private final List<Tips> tips = new ArrayList<>();
    protected IClientViewProxy clientViewProxy;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        clientViewProxy = view == null ? null : view.getService(IClientViewProxy.class);
    }

    /** The model the field edits: the one set, else its view's. */
    public IDataModel getModel() {
        return model != null ? model : getView() == null ? null : getView().getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** The field's property; its parent is the entry type for a field of an entry. */
    public DynamicProperty getProperty() {
        String entityId = ((AbstractFormDataModel) getModel()).getEntityId();
        String entry = Registry.entryOf(entityId, getKey());
        DynamicObjectType parent = entry == null ? new DynamicObjectType(entityId) : new EntryType(entry);
        return new DynamicProperty(parent, getKey(), parent.getPropertyNames().indexOf(getKey()));
    }

    protected boolean isEntryProperty(IDataEntityProperty property) {
        return property.getParent() instanceof EntryType;
    }

    /** The entry holding the field, or null for a head field. */
    public String getEntryKey() {
        Object parent = getProperty().getParent();
        return parent instanceof EntryType ? ((EntryType) parent).getName() : null;
    }

    public void addTips(Tips tips) {
        this.tips.add(tips);
        Transcript.add("tips on " + getKey() + ": " + tips.getTitle() + " - " + tips.getContent());
    }

    public void hideTips() {
        tips.clear();
    }

    /** The tips the field shows now. */
    public List<Tips> getTips() {
        return tips;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
