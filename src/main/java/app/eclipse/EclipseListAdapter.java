/*
 * A RecyclerView adapter for the eclipse list. Its EclipseViewModel is scoped to the host
 * activity: the store, the factory and the extras all come from requireActivity(), so other
 * fragments in that activity share the same model. The constructor observes the model's eclipse
 * list with the fragment's view lifecycle owner. Each view holder gets that model and that owner
 * too, and findPositionById matches the Julian day that a bound row also stores as its tag.
 */
package app.eclipse;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseListAdapter;

import app.moonphase.Eclipse;

import com.alrovik.moon.android.R;

import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class EclipseListAdapter extends BaseListAdapter {

  @NonNull private final EclipseFragment fragment;
  @NonNull private final Lazy viewModelLazy;
  @NonNull private final LayoutInflater inflater;

  @NonNull
  private EclipseViewModel getViewModel() {
    // The first call creates the view model or fetches the existing one; later calls reuse it.
    return (EclipseViewModel) viewModelLazy.getValue();
  }

  public EclipseListAdapter(@NonNull EclipseFragment fragment) {
    this.fragment = fragment;
    this.viewModelLazy = FragmentViewModelLazyKt.createViewModelLazy(
        fragment,
        Reflection.getOrCreateKotlinClass(EclipseViewModel.class),
        new FragmentViewModelStoreProvider(fragment),
        new ViewModelExtrasProvider(null, fragment),
        new ViewModelFactoryProvider(fragment));
    // requireContext throws IllegalStateException if the fragment is not attached.
    this.inflater = LayoutInflater.from(fragment.requireContext());
    // getViewLifecycleOwner throws if the fragment has no view yet, so the adapter must be built
    // between onCreateView and onDestroyView.
    observe(getViewModel().getEclipseList(), fragment.getViewLifecycleOwner());
  }

  /**
   * Scans the list in order and returns the first position whose Julian day equals id. For days
   * [10, 25, 40], an id of 25 gives 1. A null id, a null list or no match gives -1.
   */
  public final int findPositionById(@Nullable Integer id) {
    List<Eclipse> items = getItems();
    if (items == null) {
      return -1;
    } else {
      int i = 0;
      Iterator iterator = items.iterator();
      while (iterator.hasNext()) {
        Eclipse eclipse = (Eclipse) iterator.next();
        int eclipseId = eclipse.getJulianDay();
        if (id != null && eclipseId == id.intValue()) {
          return i;
        }
        ++i;
      }
      return -1;
    }
  }

  public void bindItem(@NonNull  EclipseViewHolder holder,  int position) {
    List<Eclipse> items = getItems();
    // With no list, bind receives null and the row is left as it was; otherwise position must be
    // inside the list.
    holder.bind(items != null ? items.get(position) : null);
  }

  @Override
  @NonNull
  public EclipseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = this.inflater.inflate(R.layout.eclipse_list_item, parent, false);
    EclipseViewModel viewModel = getViewModel();
    // The view lifecycle owner is read for each new holder, so it is the one current when the
    // holder is created.
    LifecycleOwner viewLifecycleOwner = this.fragment.getViewLifecycleOwner();
    return new EclipseViewHolder(view, viewModel, viewLifecycleOwner);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((EclipseViewHolder) holder, position);
  }

  /**
   * Supplies the activity's ViewModelStore, which is what makes the model activity-scoped.
   */
  private static final class FragmentViewModelStoreProvider extends Lambda implements Function0 {
      final Fragment fragment;

      public FragmentViewModelStoreProvider(Fragment fragment) {
          super(0);
          this.fragment = fragment;
      }

      @Override
      public final ViewModelStore invoke() {
          return this.fragment.requireActivity().getViewModelStore();
      }
  }

  private static final class ViewModelFactoryProvider extends Lambda implements Function0 {
      final Fragment fragment;

      public ViewModelFactoryProvider(Fragment fragment) {
          super(0);
          this.fragment = fragment;
      }

      @Override
      public final ViewModelProvider.Factory invoke() {
          return this.fragment.requireActivity().getDefaultViewModelProviderFactory();
      }
  }

  /**
   * The adapter passes null for extrasProducer, so invoke returns the activity's default creation
   * extras.
   */
  private static final class ViewModelExtrasProvider extends Lambda implements Function0 {
      final Function0 extrasProducer;
      final Fragment fragment;

      public ViewModelExtrasProvider(Function0 extrasProducer, Fragment fragment) {
          super(0);
          this.extrasProducer = extrasProducer;
          this.fragment = fragment;
      }

      @Override
      public final CreationExtras invoke() {
          CreationExtras extras;
          if (this.extrasProducer != null) {
              extras = (CreationExtras) this.extrasProducer.invoke();
              // A producer that returns null also falls back to the activity's default extras.
              if (extras != null) {
                  return extras;
              }
          }

          return this.fragment.requireActivity().getDefaultViewModelCreationExtras();
      }
  }
}
