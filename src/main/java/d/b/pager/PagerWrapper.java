package d.b.pager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Wraps a pager adapter and repeats its pages, so that the pager appears to have
 * an almost unlimited number of pages.
 */
public class PagerWrapper extends PagerAdapter {
    /**
     * Maps the position onto the range of the wrapped adapter.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Positions repeat the wrapped pages. With three real pages, position 7 maps to page 1. A
        // delegate with no pages makes this modulo throw ArithmeticException.
        int overFlowPosition = position % realCount();
        return delegate.instantiateItem(container, overFlowPosition);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        delegate.startUpdate(container);
    }

    @Override
    public Parcelable saveState() {
        return delegate.saveState();
    }

    public PagerWrapper(PagerAdapter delegate) {
        this.delegate = delegate;
    }

    /**
     * Define the size of the wrapped-adapter to be something safely large
     */
    @Override
    public int getCount() {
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
        return delegate.getCount();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Uses the same modulo mapping as above, so a position always reaches the same delegate
        // page.
        int overFlowPosition = position % realCount();
        delegate.destroyItem(container, overFlowPosition, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        delegate.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return delegate.isViewFromObject(view, object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        delegate.restoreState(state,loader);
    }

    public PagerAdapter delegate;
}
