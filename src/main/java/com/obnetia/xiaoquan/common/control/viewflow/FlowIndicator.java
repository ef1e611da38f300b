/*
 * Contract for an indicator bound to a ViewFlow that follows its scroll offsets.
 */
package com.obnetia.xiaoquan.common.control.viewflow;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
    void setViewFlow(ViewFlow view);
    void onScrolled(int h, int v, int oldh, int oldv);
}
