// Stand-in for MvvmCross's mvvmcross.droidx.recyclerview.MvxRecyclerAdapter (a .NET library, not served): the RecyclerView adapter that MvvmCross lists extend.
package mvvmcross.droidx.recyclerview;

/**
 * A RecyclerView adapter whose items and item templates are bound from a .NET view model.
 * No .NET view model runs here, so no items are bound and the list is empty.
 */
public class MvxRecyclerAdapter
	extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
{
	public MvxRecyclerAdapter ()
	{
		super ();
	}

	@Override
	public int getItemCount ()
	{
		return 0;
	}

	@Override
	public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder (android.view.ViewGroup parent, int viewType)
	{
		throw new UnsupportedOperationException ("item templates are inflated by the .NET adapter");
	}

	@Override
	public void onBindViewHolder (androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position)
	{
		throw new UnsupportedOperationException ("items are bound by the .NET adapter");
	}
}
