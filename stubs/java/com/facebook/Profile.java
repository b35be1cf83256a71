// Stand-in for the Facebook SDK's profile of the signed-in user.
package com.facebook;

public final class Profile {
    private static Profile s_Current;

    private final String m_Id;
    private final String m_Name;

    public Profile(String id, String name) {
        m_Id = id;
        m_Name = name;
    }

    public static synchronized Profile getCurrentProfile() { return s_Current; }
    public static synchronized void setCurrentProfile(Profile profile) { s_Current = profile; }

    public String getName() { return m_Name; }
}
