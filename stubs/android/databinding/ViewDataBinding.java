// Stand-in for the data-binding library's base class of generated bindings (that library is not served).
package android.databinding;

public abstract class ViewDataBinding {
}
