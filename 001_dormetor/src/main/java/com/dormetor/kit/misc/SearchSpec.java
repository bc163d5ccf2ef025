/*
 * One entry in the list of search targets: a class id, plus an optional join class and join field
 * used for a second filter. The static helpers convert between arrays of plain class ids and
 * arrays of specs, keeping the index order.
 */
package com.dormetor.kit.misc;

public class SearchSpec
{
    public String clazz,joinClass,joinField;

    public SearchSpec(String clazz)
    {
        this.clazz=clazz;
    }

    public SearchSpec(String clazz,String joinClass,String joinField)
    {
        this.clazz=clazz;
        this.joinClass=joinClass;
        this.joinField=joinField;
    }

    /**
     * Each created spec has no join class and no join field.
     */
    public static SearchSpec[] fromClasses(String[] classes)
    {
        SearchSpec[] specs=new SearchSpec[classes.length];
        for (int i=0;i<classes.length; i++)
            specs[i]=new SearchSpec(classes[i]);
        return specs;
    }

    /**
     * Keeps the same index order, so a combo box index built from this array maps back to the
     * matching spec.
     */
    public static String[] toClasses(SearchSpec[] specs)
    {
        String[] classes=new String[specs.length];
        for (int i=0;i<classes.length; i++)
            classes[i]=specs[i].clazz;
        return classes;
    }
}
