package com.fr.stable.fun.impl;

import com.fr.stable.fun.StateServiceComponent;

/**
 * Base of state service components; one that holds no resources needs no init or destroy.
 */
public abstract class AbstractStateServiceComponent implements StateServiceComponent {

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }
}
