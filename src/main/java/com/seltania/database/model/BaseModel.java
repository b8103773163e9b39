package com.seltania.database.model;

/**
 * A stored row: its local id.
 */
public class BaseModel {
    protected long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
