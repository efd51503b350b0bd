package app.res.dimen;

// Holds an Android resource id.
public abstract class DimenIds 
{
    /**
     * Must equal the id assigned in the built resources; another value points elsewhere.
     */
    public static final int
           value = 2131165329;
}
