package com.galsaren.DragNDrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.t2.t2expense.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What: This class extends a {@link BaseAdapter} which is used to store
 * the data for a {@link DragNDropListView}
 * 
 */
public final class DragNDropAdapter extends BaseAdapter
    implements RemoveListener, DropListener {
  /**
   * The caller's list is stored as is, so onRemove and onDrop change the same list the caller
   * holds.
   */
  private ArrayList<HashMap<String, String>> mContent;
  /**
   * Only mLayouts[0] is ever inflated. mIds is read by position, and its length must fit the
   * display module: CATEGORY reads 5 ids (title, description, color, flag, return), ACCOUNT 3
   * (title, description, account image), PAYMENT_STATUS and USER 2.
   */
  private int[] mIds;
  private int[] mLayouts;
  private LayoutInflater mInflater;
  private Context mContext;
  private DisplayModule mDisplayModule; 

  /**
   * A facility to effectively reuse the complex list item of category.In
   * here, if the convertView is null or erased the properties by the
   * adapter,it is best practice do the initiation of the convertView
   * only once and subsquently recall this handler to reassign the
   * attributes.
   */
  static class ViewHolder {
	 TextView title;
	 TextView description;
	 ImageView imgFlag;
	 ImageView imgReturn;
	 View color;
	 ImageView imgAccount;
  }
  
  /**
   * Initializes the {@link #mContent}, {@link #mContext}, {@link #mIds},
   * and {@link #mLayouts} with a simple two-line list item showing name and description.
   * 
   * @param context The context of this adapter.
   * @param content The content of this adapter.
   */
  public DragNDropAdapter(Context context, ArrayList<HashMap<String, String>> content) {
    init(context, new int[] { android.R.layout.simple_list_item_2 },
        new int[] { android.R.id.text1, android.R.id.text2 }, content, DisplayModule.USER);
  }

  /**
   * Initializes the {@link #mContent}, {@link #mContext}, {@link #mIds},
   * and {@link #mLayouts} .
   * 
   * @param context The context of this adapter.
   * @param itemLayouts The layouts to use in the creation of views.
   * @param itemIDs The Ids to use when populating the views.
   * @param content The content of this adapter.
   * @param displayModule The kind of items shown by this adapter.
   */
  public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs,
      ArrayList<HashMap<String, String>> content, DisplayModule displayModule) {
    init(context, itemLayouts, itemIDs, content, displayModule);
  }


  /**
   * Initializes the {@link #mContent}, {@link #mContext}, {@link #mIds},
   * and {@link #mLayouts} .
   * 
   * @param context The context of this adapter.
   * @param itemLayouts The layouts to use in the creation of views.
   * @param ids The Ids to use when populating the views.
   * @param content The content of this adapter.
   * @param displayModule The kind of items shown by this adapter.
   */
  private void init(Context context, int[] itemLayouts, int[] ids,
      ArrayList<HashMap<String, String>> content, DisplayModule displayModule) {
    mInflater = LayoutInflater.from(context);
    mIds = ids;
    mLayouts = itemLayouts;
    mContent = content;
    mContext = context;
    mDisplayModule = displayModule;
  }

  /** 
   * {@inheritDoc} 
   */
  @Override
  public int getCount() {
    return mContent.size();
  }

  /** 
   * {@inheritDoc} 
   */
  @Override
  public HashMap<String, String> getItem(int position) {
    return mContent.get(position);
  }

  /** 
   * {@inheritDoc} 
   */
  @Override
  public long getItemId(int position) {
    // The ID is the row position, so it changes for an item after a drop or remove.
    return position;
  }

  /** 
   * {@inheritDoc} 
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
	// A new row finds its child views once and keeps them in a ViewHolder tag. A recycled row
	// reads that holder back and only rebinds the data for the new position.
	int returnType;
	String image;
	String color;
	ViewHolder holder;
    if (convertView == null) {
    	convertView = mInflater.inflate(mLayouts[0], null);
    	holder = new ViewHolder();
    	switch (mDisplayModule) {
		case CATEGORY:
	    	holder.title =  (TextView)convertView.findViewById(mIds[0]); 
	        holder.description =  (TextView)convertView.findViewById(mIds[1]); 
	        holder.color = convertView.findViewById(mIds[2]);
	        holder.imgFlag = (ImageView)convertView.findViewById(mIds[3]);
	        holder.imgReturn = (ImageView)convertView.findViewById(mIds[4]);
	        convertView.setTag(holder);
	        
	        holder.title.setText(Utils.toString(mContent.get(position).get("name")));
		    holder.description.setText(Utils.toString(mContent.get(position).get("description")));
		    
		    color = mContent.get(position).get("color");
		    if (Utils.isNotBlank(color)) {
		    	holder.color.setVisibility(android.view.View.VISIBLE);
		    	// The "color" value is parsed by Utils.toInteger and used as the strip's
		    	// background color. A blank value hides the strip instead.
		    	holder.color.setBackgroundColor(Utils.toInteger(mContent.get(position).get("color")));
		    } else {
		    	holder.color.setVisibility(android.view.View.GONE);
		    }
		    
		    // 11/12 show the flag icon, 21/22 the return icon, 0 hides both
		    returnType = Utils.toInteger(mContent.get(position).get("return_type"));
		    if (returnType == 12 || 
		    	returnType == 11) {
		    	holder.imgFlag.setVisibility(android.view.View.VISIBLE);
		    } else if (returnType == 22 || 
		    		   returnType == 21) {
		    	holder.imgReturn.setVisibility(android.view.View.VISIBLE);
		    } else if (returnType == 0) {
		        // findViewById returns null when the inflated layout lacks the id, so these checks
		        // keep such layouts from failing here.
		        if (holder.imgFlag != null) {
		            holder.imgFlag.setVisibility(android.view.View.GONE);
		        }		        
		        if (holder.imgReturn != null) {
		            holder.imgReturn.setVisibility(android.view.View.GONE);
		        }		    	
		    }
	        
			break;
		case ACCOUNT:
			holder.title =  (TextView)convertView.findViewById(mIds[0]); 
	        holder.description =  (TextView)convertView.findViewById(mIds[1]);
	        holder.imgAccount = (ImageView)convertView.findViewById(mIds[2]);
	        convertView.setTag(holder);
	    
	        holder.title.setText(Utils.toString(mContent.get(position).get("name")));
		    holder.description.setText(Utils.toString(mContent.get(position).get("description")));
		    
		    image = Utils.toString(mContent.get(position).get("image")); 
		    // The image name is resolved to a drawable through Utils.getResourceId. Blank names
		    // and "ic_account_no_image" leave the icon as the layout defines it.
		    if (!Utils.isBlank(image) && !"ic_account_no_image".equals(image)) {
		        holder.imgAccount.setVisibility(android.view.View.VISIBLE);
		    	holder.imgAccount.setImageResource(Utils.getResourceId(image));
		    }    
			break;			
		case PAYMENT_STATUS:
			holder.title =  (TextView)convertView.findViewById(mIds[0]); 
	        holder.description =  (TextView)convertView.findViewById(mIds[1]);
	        convertView.setTag(holder);
	    
	        holder.title.setText(Utils.toString(mContent.get(position).get("name")));
		    holder.description.setText(Utils.toString(mContent.get(position).get("description")));
			break;

		case USER:
			holder.title =  (TextView)convertView.findViewById(mIds[0]); 
	        holder.description =  (TextView)convertView.findViewById(mIds[1]);
	        convertView.setTag(holder);
	    
	        holder.title.setText(Utils.toString(mContent.get(position).get("name")));
		    holder.description.setText(Utils.toString(mContent.get(position).get("description")));
			break;			
		default:
			break;
		}
    } else {
    	
    	// The holder was stored by setTag when the row was first built. Title and description
    	// exist for every module, so they are rebound before the module-specific parts.
    	holder = (ViewHolder)convertView.getTag();
    	convertView.setTag(holder);
        
        holder.title.setText(Utils.toString(mContent.get(position).get("name")));
	    holder.description.setText(Utils.toString(mContent.get(position).get("description")));
    	if (mDisplayModule == DisplayModule.CATEGORY) {

		    color = mContent.get(position).get("color");
		    if (Utils.isNotBlank(color)) {
		    	holder.color.setVisibility(android.view.View.VISIBLE);
		    	holder.color.setBackgroundColor(Utils.toInteger(mContent.get(position).get("color")));
		    } else {
		    	holder.color.setVisibility(android.view.View.GONE);
		    }
		    
		    returnType = Utils.toInteger(mContent.get(position).get("return_type"));
		    if (returnType == 12 || 
		    	returnType == 11) {
		    	holder.imgFlag.setVisibility(android.view.View.VISIBLE);
		    	if (holder.imgReturn != null) {
		    	    holder.imgReturn.setVisibility(android.view.View.GONE);
		    	}
		    } else if (returnType == 22 || 
		    		   returnType == 21) {
		    	holder.imgReturn.setVisibility(android.view.View.VISIBLE);
		    	if (holder.imgFlag != null) {
		    	    holder.imgFlag.setVisibility(android.view.View.GONE);
		    	}
		    } else if (returnType == 0) {
		        if (holder.imgFlag != null) {
		            holder.imgFlag.setVisibility(android.view.View.GONE);
		        }		        
		        if (holder.imgReturn != null) {
		            holder.imgReturn.setVisibility(android.view.View.GONE);
		        }		    	
		    }
        }
    	if (mDisplayModule == DisplayModule.ACCOUNT) {
    	    image = Utils.toString(mContent.get(position).get("image")); 
		    if (!Utils.isBlank(image) && !"ic_account_no_image".equals(image)) {
		        holder.imgAccount.setVisibility(android.view.View.VISIBLE);
		    	holder.imgAccount.setImageResource(Utils.getResourceId(image));
		    } else {
		        holder.imgAccount.setVisibility(android.view.View.GONE);
		    }    
    	}
    }

    return convertView;
  }

  /** 
   * {@inheritDoc} 
   */
  @Override
  public void onRemove(int which) {
    // Out-of-range indexes are ignored rather than thrown.
    if (which < 0 || which >= mContent.size()) 
      return;

    mContent.remove(which);   
  }
  
  /** 
   * Moves the item at the selected row to the target row.
   * {@inheritDoc} 
   */
  @Override
  public void onDrop(int from, int to) {
    // `to` indexes the list after the removal. For example, [A,B,C,D] with from 1 and to 3 becomes
    // [A,C,D] and then [A,C,D,B]. Neither index is range-checked, so a bad one throws
    // IndexOutOfBoundsException.
    HashMap<String, String> temp = mContent.get(from);
    mContent.remove(from);
    mContent.add(to, temp);
  }
  
  /**
   * Selects which ids getView binds and how many entries mIds must hold.
   */
  public enum DisplayModule {
	CATEGORY,
	ACCOUNT,
	PAYMENT_STATUS,
	USER
  }
}
