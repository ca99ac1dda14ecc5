package toan.android.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Stand-in for the FloatingActionMenu library's FloatingActionsMenu: a vertical LinearLayout whose
 * child buttons (from the layout) sit above a main "+" button added at the bottom. The main button
 * toggles the menu; expanding shows the child buttons and collapsing hides them, with no animation.
 * The update listener is told of each expand and collapse.
 */
public class FloatingActionsMenu extends LinearLayout {
    private final ImageButton mainButton;
    private boolean expanded;
    private OnFloatingActionsMenuUpdateListener listener;

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        mainButton = new ImageButton(context);
        mainButton.setImageResource(android.R.drawable.ic_input_add);
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(mainButton);
        showButtons(false);
    }

    public void expand() {
        if (!expanded) {
            expanded = true;
            showButtons(true);
            if (listener != null) {
                listener.onMenuExpanded();
            }
        }
    }

    /**
     * In this stub, collapse() runs no animation and does the same as collapseImmediately(),
     * unlike the library, where collapse() animates the buttons closed and collapseImmediately()
     * skips the animation.
     */
    public void collapse() {
        collapseImmediately();
    }

    public void collapseImmediately() {
        if (expanded) {
            expanded = false;
            showButtons(false);
            if (listener != null) {
                listener.onMenuCollapsed();
            }
        }
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        this.listener = listener;
    }

    private void showButtons(boolean show) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mainButton) {
                child.setVisibility(show ? VISIBLE : GONE);
            }
        }
    }

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }
}
