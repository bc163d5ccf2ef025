/*
 * Models a template action. It carries an action id, display data (name, description, icon), a
 * primary flag, the owning cclass, a condition and optional ordered arguments, and a CWriter
 * renders it through writeAction. New actions start with 3,5,3,5 margin insets and are primary
 * until set otherwise.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.style.CInsets;

import java.util.LinkedHashMap;
import java.util.List;

public class PAction extends PElement
{
    private String actionId;
    private String cclass;
    private String name;
    private String description;
    private String icon;
    private String condition;
    private LinkedHashMap<String,String> args;
    private boolean isPrimary=true;

    public PAction(String actionId)
    {
        this.actionId=actionId;
        putStyleProperty("margin", new CInsets(3,5,3,5));
    }
    public void setName(String name)
    {
        this.name=name;
    }
    public boolean isPrimary()
    {
        return isPrimary;
    }
    public void setPrimary(boolean primary)
    {
        this.isPrimary=primary;
    }
    @Override
    public String getName()
    {
        return name;
    }
    public void setIcon(String icon)
    {
        this.icon=icon;
    }
    public String getIcon()
    {
        return icon;
    }

    public void setDescription(String description)
    {
        this.description=description;
    }
    public String getDescription()
    {
        return description;
    }
    public String getActionId()
    {
        return actionId;
    }
    public String getCondition() {
        return condition;
    }

    @Override
    public void setCondition(String condition) {
        this.condition = condition;
    }
    /**
     * With objects, prints only if the condition holds for each one, stopping at the first
     * failure: three objects where the second fails give false. A null or empty list evaluates the
     * condition once with a null object.
     */
    public boolean shouldPrint(CWriter writer, List<CObject> objects)
    {
        if (objects!=null && objects.size()!=0)
        {
            for (CObject object : objects)
            {
                if (!PElement.shouldPrint(writer, object, condition))
                    return false;
            }
            return true;
        }
        else 
            return PElement.shouldPrint(writer, null, condition);
    }
    @Override
    public void write(CWriter writer, CObject object) throws CException
    {
        writer.writeAction(this);
    }
    public void addArg(String key,String value)
    {
        // The map is created on first use, so getArgs returns null until an argument is added.
        // Insertion order is kept, and a repeated key replaces its value.
        if (args==null) args=new LinkedHashMap<String,String>();
        args.put(key, value);
    }
    public LinkedHashMap<String, String> getArgs()
    {
        return args;
    }
    public void setCClass(String cclass)
    {
        this.cclass=cclass;
    }
    public String getCClass()
    {
        return cclass;
    }
}
