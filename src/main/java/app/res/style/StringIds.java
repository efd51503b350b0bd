package app.res.style;

// Holds an Android resource id.
public abstract class StringIds
{
    /**
     * Must match the id in the built resources, or lookups resolve a different resource.
     */
    public static final int
    value = 2131820623;
}
