package com.dormetor.kit.view;

import com.dormetor.kit.model.CObject;

import java.util.List;

/**
 * Gives a view controller the list of objects it works on.
 */
public interface CViewController  {
    void setContext(List<CObject> objs);
    List<CObject> getContext();
}
