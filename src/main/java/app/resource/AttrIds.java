/*
 * Holds named int constants whose values rise in the order the names sort. As compile-time
 * constants they are copied into the code that reads them, so changing a value needs that code
 * recompiled.
 */
package app.resource;

public abstract class AttrIds {
    public static final int alpha = 2130837543;
    public static final int font = 2130837680;
    public static final int fontProviderAuthority = 2130837682;
    public static final int fontProviderCerts = 2130837683;
    public static final int fontProviderFetchStrategy = 2130837684;
    public static final int fontProviderFetchTimeout = 2130837685;
    public static final int fontProviderPackage = 2130837686;
    public static final int fontProviderQuery = 2130837687;
    public static final int fontStyle = 2130837688;
    public static final int fontVariationSettings = 2130837689;
    public static final int fontWeight = 2130837690;
    public static final int ttcIndex = 2130837949;
}
