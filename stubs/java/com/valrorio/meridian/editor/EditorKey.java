// Stand-in for the indoor-maps SDK's key: an id chained under a parent key (placemark -> map -> app).
package com.valrorio.meridian.editor;

import java.io.Serializable;

public class EditorKey implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String m_Id;
    private final EditorKey m_Parent;

    public EditorKey(String id) {
        this(id, null);
    }

    public EditorKey(String id, EditorKey parent) {
        m_Id = id;
        m_Parent = parent;
    }

    public String getId() { return m_Id; }
    public EditorKey getParent() { return m_Parent; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EditorKey)) return false;
        EditorKey k = (EditorKey) o;
        return (m_Id == null ? k.m_Id == null : m_Id.equals(k.m_Id))
                && (m_Parent == null ? k.m_Parent == null : m_Parent.equals(k.m_Parent));
    }

    @Override
    public int hashCode() {
        return (m_Id == null ? 0 : m_Id.hashCode()) * 31 + (m_Parent == null ? 0 : m_Parent.hashCode());
    }

    @Override
    public String toString() {
        return (m_Parent != null ? m_Parent + "/" : "") + m_Id;
    }
}
