package com.appyet.data;

/**
 * A row of the Module table: one entry of the navigation and its screen.
 */
public class Module {
    public Long moduleId;
    public String guid;
    public String name;
    public String type;
    public String layout;
    public String jsonData;

    public Long getModuleId() {
        return moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getJsonData() {
        return jsonData;
    }
}
