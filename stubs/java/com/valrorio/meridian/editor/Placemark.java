// Stand-in for the indoor-maps SDK's placemark: a named point on a map, keyed under its map's key.
package com.valrorio.meridian.editor;

import java.io.Serializable;

public class Placemark implements Serializable {
    private static final long serialVersionUID = 1L;
    private EditorKey m_Key;
    private String m_Name;
    private String m_TypeName;
    private float m_X;
    private float m_Y;

    public Placemark() {
    }

    public Placemark(EditorKey key, String name, String typeName, float x, float y) {
        m_Key = key;
        m_Name = name;
        m_TypeName = typeName;
        m_X = x;
        m_Y = y;
    }

    public EditorKey getKey() { return m_Key; }
    public void setKey(EditorKey key) { m_Key = key; }
    public String getName() { return m_Name; }
    public void setName(String name) { m_Name = name; }
    public String getTypeName() { return m_TypeName; }
    public float getX() { return m_X; }
    public void setX(float x) { m_X = x; }
    public float getY() { return m_Y; }
    public void setY(float y) { m_Y = y; }

    @Override
    public String toString() {
        return "Placemark[" + m_Key + " " + m_Name + " (" + m_X + "," + m_Y + ")]";
    }
}
