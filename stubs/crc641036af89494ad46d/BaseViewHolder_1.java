// Stand-in for the app's .NET base view holder BaseViewHolder<TItem> (Java name crc641036af89494ad46d.BaseViewHolder_1; its .NET assembly is not part of this project).
package crc641036af89494ad46d;

/** The app's base RecyclerView view holder; its item binding lives in the app's .NET assembly. */
public class BaseViewHolder_1
	extends androidx.recyclerview.widget.RecyclerView.ViewHolder
{
	public BaseViewHolder_1 (android.view.View itemView)
	{
		super (itemView);
	}
}
