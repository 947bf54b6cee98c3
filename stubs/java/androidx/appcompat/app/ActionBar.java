// Stand-in for androidx's ActionBar: hands on to the platform's android.app.ActionBar.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    // setDisplayHomeAsUpEnabled
    public void m(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    // R8 dropped the constant: setDisplayShowHomeEnabled(true)
    public void n() {
        actionBar.setDisplayShowHomeEnabled(true);
    }

    // R8 dropped the constant: setDisplayShowTitleEnabled(true)
    public void o() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    // setTitle
    public void q(CharSequence title) {
        actionBar.setTitle(title);
    }
}
