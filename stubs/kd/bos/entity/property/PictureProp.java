// Stand-in for the platform's picture field property: a name and the image shown when it is empty.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PictureProp implements IDataEntityProperty {
    private String name;
    private String defaultImgKey;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDefaultImgKey(String defaultImgKey) {
        this.defaultImgKey = defaultImgKey;
    }

    @Override
    public Object getParent() {
        return null;
    }
}
