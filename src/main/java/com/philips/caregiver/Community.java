/*
 * Carries a community and its members between activities as a Parcelable. Community writes its
 * five scalar fields and then its member list. Each member in that list is written by
 * Members.writeToParcel and rebuilt through Members.CREATOR. A Parcel holds values in sequence
 * with no field names. So any change to a field's order or type must be made in both writeToParcel
 * and the matching Parcel constructor, or every later read lands on the wrong value.
 */
package com.philips.caregiver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Community record passed between screens as a Parcelable. writeToParcel and the Parcel
 * constructor list the fields in the same order with the same types.
 */
public class Community implements Parcelable {
	private int id;
	private String name;
	private String description;
	private String display_name;
	private String member_type;

	/**
	 * Created here so that the Parcel constructor can fill it with readTypedList, and so that a
	 * community whose members were never read still has an empty list.
	 */
	private ArrayList<Members> members = new ArrayList<Community.Members>();

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisplayName(String display_name) {
		this.display_name = display_name;
	}

	public String getMemberType() {
		return member_type;
	}

	public void setMemberType(String member_type) {
		this.member_type = member_type;
	}

	public ArrayList<Members> getMembers() {
		return members;
	}

	/**
	 * Stores the caller's list itself rather than a copy, so later changes the caller makes to
	 * that list show through getMembers and are written by writeToParcel.
	 */
	public void setMembers(ArrayList<Members> members) {
		this.members = members;
	}

	/**
	 * One member of a community. The order is id, name, email, display_name, member_type in both
	 * writeToParcel and the Parcel constructor.
	 */
	public static class Members implements Parcelable {
		private int id;
		private String name;
		private String email;
		private String display_name;
		private String member_type;

		public int getID() {
			return id;
		}

		public void setID(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setDisplayName(String display_name) {
			this.display_name = display_name;
		}

		public String getMemberType() {
			return member_type;
		}

		public void setMemberType(String member_type) {
			this.member_type = member_type;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Rebuilds each member when the Community constructor calls readTypedList with this
		 * creator.
		 */
		public static final Parcelable.Creator<Members> CREATOR = new Parcelable.Creator<Community.Members>() {
			@Override
			public Members createFromParcel(Parcel source) {
				return new Members(source);
			}

			@Override
			public Members[] newArray(int size) {
				return new Members[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Must match the private Members(Parcel) constructor step for step, reading int, then
			// four strings in this same order.
			dest.writeInt(id);
			dest.writeString(name);
			dest.writeString(email);
			dest.writeString(display_name);
			dest.writeString(member_type);
		}

		/**
		 * Only CREATOR calls this; the public no-argument constructor below is for building
		 * members by hand with the setters.
		 */
		private Members(Parcel in) {
			id = in.readInt();
			name = in.readString();
			email = in.readString();
			display_name = in.readString();
			member_type = in.readString();
		}

		public Members() {
		}
	}

	/**
	 * Android requires a public static CREATOR on a Parcelable, and uses it when an extra such as
	 * "community" is read back with getParcelableExtra.
	 */
	public static final Parcelable.Creator<Community> CREATOR = new Parcelable.Creator<Community>() {
		@Override
		public Community createFromParcel(Parcel source) {
			return new Community(source);
		}

		@Override
		public Community[] newArray(int size) {
			return new Community[size];
		}
	};

	@Override
	public int describeContents() {
		// Zero because the parcel carries only ints and strings, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(display_name);
		dest.writeString(member_type);
		// Written last, so the constructor must read it last. writeTypedList records the element
		// count before the elements, which is how readTypedList knows how many to read.
		dest.writeTypedList(members);
	}

	private Community(Parcel in) {
		id = in.readInt();
		name = in.readString();
		description = in.readString();
		display_name = in.readString();
		member_type = in.readString();
		// Appends to the list created by the field initialiser.
		in.readTypedList(members, Members.CREATOR);
	}

	/**
	 * Leaves members as the empty list from the field initialiser, while id stays 0 and the
	 * strings stay null until the setters run.
	 */
	public Community() {
	}
}
