/*
 * LoyaltyAction reads a loyalty action from JSON and passes it between components as a Parcelable.
 * FilterLoyaltyActionByLoyaltyActionTypeId picks one action out of a list by its type code. The
 * Parcel constructor reads the four fields in the order writeToParcel writes them.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.helpers.Predicate;
import com.elladex.android.interfaces.IPredicate;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A loyalty action of the venue (check-in, photo upload, app share, purchase) and the points it
 * earns. LoyaltyActionTypeId is a LoyaltyActionType code.
 */
public class LoyaltyAction implements Parcelable {
	public int LoyaltyActionId;
	public int LoyaltyActionTypeId;
	public int Points;
	public String PointsText;
	
	public LoyaltyAction() {
	}

	public LoyaltyAction(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.LoyaltyActionId = jsonObj.getInt("Id");
				this.LoyaltyActionTypeId = jsonObj.getInt("Type");
				this.Points = jsonObj.getInt("Points");
				// PText may be missing or null; either way it becomes "", so PointsText is never
				// null after JSON parsing.
				this.PointsText = jsonObj.isNull("PText") ? "" : jsonObj.getString("PText");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
	
	/**
	 * The first action of the given type (a LoyaltyActionType code), or null.
	 */
	public static LoyaltyAction FilterLoyaltyActionByLoyaltyActionTypeId(List<LoyaltyAction> actions, final int loyaltyActionTypeId) {
        // Predicate.select walks the list in order and returns the first action whose type
        // matches, so when two actions share a type the earlier one wins. A null list, or a list
        // with no match, gives null.
        IPredicate<LoyaltyAction> isTheOne = new IPredicate<LoyaltyAction>() {
            @Override
            public boolean apply(LoyaltyAction action) {
                return action.LoyaltyActionTypeId == loyaltyActionTypeId;
            }
        };
        LoyaltyAction action = Predicate.select(actions, isTheOne);
		return action;
	}

	//Parcelable implementation
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of writes here must match the order of reads in LoyaltyAction(Parcel).
		out.writeInt(this.LoyaltyActionId);
		out.writeInt(this.LoyaltyActionTypeId);
		out.writeInt(this.Points);
		out.writeString(this.PointsText);
	}
	
	public static final Parcelable.Creator<LoyaltyAction> CREATOR = new Parcelable.Creator<LoyaltyAction>() {
		@Override
		public LoyaltyAction createFromParcel(Parcel in) {
			return new LoyaltyAction(in);
		}

		@Override
		public LoyaltyAction[] newArray(int size) {
			return new LoyaltyAction[size];
		}
	};

	private LoyaltyAction(Parcel in) {
		this.LoyaltyActionId = in.readInt();
		this.LoyaltyActionTypeId = in.readInt();
		this.Points = in.readInt();
		this.PointsText = in.readString();
	}
}
