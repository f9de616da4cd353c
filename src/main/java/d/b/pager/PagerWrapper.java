package d.b.pager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a pager adapter and repeats its pages, so that the pager appears to have
 * an almost unlimited number of pages.
 */
public class PagerWrapper extends c.c0.b.a {
    /**
     * Maps the position onto the range of the wrapped adapter.
     */
    @Override
    public Object a(ViewGroup container, int position) {
        // Positions repeat the wrapped pages. With three real pages, position 7 maps to page 1. A
        // delegate with no pages makes this modulo throw ArithmeticException.
        int overFlowPosition = position % realCount();
        return delegate.a(container, overFlowPosition);
    }

    @Override
    public void b(ViewGroup container) {
        delegate.b(container);
    }

    @Override
    public Parcelable c() {
        return delegate.c();
    }

    public PagerWrapper(c.c0.b.a delegate) {
        this.delegate = delegate;
    }

    /**
     * Define the size of the wrapped-adapter to be something safely large
     */
    @Override
    public int a() {
        // The pager sees Integer.MAX_VALUE pages, and every position is folded back onto the real
        // pages.
        return Integer.MAX_VALUE ;
    }

    /**
     * @return real count in the delegate adapter
     */
    public int realCount(){
        // Read from the delegate on every call, so changes in the delegate's count are reflected
        // at once.
        return delegate.a();
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // Uses the same modulo mapping as above, so a position always reaches the same delegate
        // page.
        int overFlowPosition = position % realCount();
        delegate.a(container, overFlowPosition, object);
    }

    @Override
    public void a(ViewGroup container) {
        delegate.a(container);
    }

    @Override
    public boolean a(View view, Object object) {
        return delegate.a(view, object);
    }

    @Override
    public void a(Parcelable state, ClassLoader loader) {
        delegate.a(state,loader);
    }

    public c.c0.b.a delegate;
}
