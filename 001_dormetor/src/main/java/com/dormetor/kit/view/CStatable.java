package com.dormetor.kit.view;

import com.dormetor.kit.view.ui.CLabel;

/**
 * Lets a component take on a CLabel state.
 */
public interface CStatable {
    void setState(CLabel.CLabelState state);
}
