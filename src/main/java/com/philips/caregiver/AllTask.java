/*
 * Holds one task record and lets it travel between Android components as a Parcelable. Dates,
 * times, coordinates and timestamps are kept as the raw strings they were set with, and the screen
 * and adapter code in this package treat the text "null" or an empty string as unset. A task also
 * carries three member snapshots, a community object and a list of volunteer requests, each
 * written inside the task's own parcel. writeToParcel and the private Parcel constructor must walk
 * the fields in exactly the same order, because a Parcel stores values without names.
 */
package com.philips.caregiver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AllTask implements Parcelable{
	/**
	 * claimed_by holds a member id, while member_claimed holds that member's details. The two are
	 * set separately, and nothing in this class keeps them in step.
	 */
	private int claimed_by;
	private String claimed_on;
	private int community_id;
	private int created_by;
	private String created_on;
	private String description;
	private String end_date;
	private String end_time;
	private int id;
	/**
	 * This is the only boolean field. It is parcelled as a one-element boolean array rather than
	 * as a single value.
	 */
	private boolean is_completed;
	private String location;
	/**
	 * The coordinates stay as strings, so no number parsing or range check happens in this class.
	 */
	private String map_latitude;
	private String map_longitude;
	private int modified_by;
	private String modified_on;
	private String repeat_interval;
	private String start_date;
	private String start_time;
	private String title;
	private Community community;
	private MemberClaimed member_claimed;
	private MemberCreated member_created;
	private MemberModified member_modified;
    /**
     * The list is initialised here so that the Parcel constructor has a list for readTypedList to
     * fill. A task made with the no-argument constructor likewise starts with an empty list, not
     * null.
     */
    private ArrayList<VolunteerRequests> volunteer_requests= new ArrayList<AllTask.VolunteerRequests>();

	/**
	 * The plain accessors that follow do no parsing or validation. Getters return the stored
	 * reference, and setters store whatever they are given.
	 */
	public String getClaimedOn() {
		return claimed_on;
	}

	public void setClaimedOn(String claimed_on) {
		this.claimed_on = claimed_on;
	}

	public int getCommunityID() {
		return community_id;
	}

	public void setCommunityID(int community_id) {
		this.community_id = community_id;
	}

	public int getCreatedBy() {
		return created_by;
	}

	public void setCreatedBy(int created_by) {
		this.created_by = created_by;
	}

	public String getCreatedOn() {
		return created_on;
	}

	public void setCreatedOn(String created_on) {
		this.created_on = created_on;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEndDate() {
		return end_date;
	}

	public void setEndDate(String end_date) {
		this.end_date = end_date;
	}

	public String getEndTime() {
		return end_time;
	}

	public void setEndTime(String end_time) {
		this.end_time = end_time;
	}

	public String getTitle() {
		return title;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public boolean getIsCompleted() {
		return is_completed;
	}

	public void setIsCompleted(boolean is_completed) {
		this.is_completed = is_completed;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getMapLatitude() {
		return map_latitude;
	}

	public void setMapLatitude(String map_latitude) {
		this.map_latitude = map_latitude;
	}

	public String getLongitude() {
		return map_longitude;
	}

	public void setLongitude(String map_longitude) {
		this.map_longitude = map_longitude;
	}

	public int getModifiedBy() {
		return modified_by;
	}

	public void setModifiedBy(int modified_by) {
		this.modified_by = modified_by;
	}

	public String getModifiedOn() {
		return modified_on;
	}

	public void setModifiedOn(String modified_on) {
		this.modified_on = modified_on;
	}

	public String getRepeatInterval() {
		return repeat_interval;
	}

	public void setRepeatInterval(String repeat_interval) {
		this.repeat_interval = repeat_interval;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public String getStartDate() {
		return start_date;
	}

	public void setStartDate(String start_date) {
		this.start_date = start_date;
	}

	public String getStartTime() {
		return start_time;
	}

	public void setStartTime(String start_time) {
		this.start_time = start_time;
	}

	public int getClaimedBy() {
		return claimed_by;
	}

	public void setClaimedBy(int claimed_by) {
		this.claimed_by = claimed_by;
	}

	/**
	 * The community object is written with writeParcelable, so its type must itself be Parcelable
	 * for this class to compile.
	 */
	public Community getCommunity() {
		return this.community;
	}

	public void setCommunity(Community community) {
		this.community = community;
	}

	public MemberClaimed getMemberClaimed() {
		return this.member_claimed;
	}

	public void setMemberClaimed(MemberClaimed member_claimed) {
		this.member_claimed = member_claimed;
	}
	
	public MemberCreated getMemberCreated() {
		return this.member_created;
	}

	public void setMemberCreated(MemberCreated member_created) {
		this.member_created = member_created;
	}

	public MemberModified getMemberModified() {
		return this.member_modified;
	}

	public void setMemberModified(MemberModified member_modified) {
		this.member_modified = member_modified;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up in the task and in
	 * what writeToParcel sends.
	 */
	public void setVolunteerRequests(ArrayList<VolunteerRequests> volunteer_requests) {
		this.volunteer_requests = volunteer_requests;
	}

	/**
	 * Returns the live list, not a copy, so adding to or removing from it changes the task
	 * directly.
	 */
	public ArrayList<VolunteerRequests> getVolunteerRequests() {
		return this.volunteer_requests;
	}

	/**
	 * Member details held in member_claimed. The five fields are written as string, int, string,
	 * string, string, and the private Parcel constructor reads them back in that same order.
	 * Reordering either side alone would shift values into the wrong fields.
	 */
	public static class MemberClaimed implements Parcelable {
		private String email;
		private int id;
		private String name;
		private String display_name;
		private String member_type;

		public void setEmail(String value) {
			this.email = value;
		}

		public String getEmail() {
			return this.email;
		}

		public void setID(int value) {
			this.id = value;
		}

		public int getID() {
			return this.id;
		}

		public void setName(String value) {
			this.name = value;
		}

		public String getName() {
			return this.name;
		}

		public void setDisplayName(String value) {
			this.display_name = value;
		}

		public String getDisplayName() {
			return this.display_name;
		}

		public void setMemberType(String value) {
			this.member_type = value;
		}

		public String getMemberType() {
			return this.member_type;
		}

		/**
		 * Returning 0 declares that the parcelled data contains no file descriptors.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Android looks up the static field named CREATOR when it unparcels this type.
		 * createFromParcel routes to the private Parcel constructor, and newArray supplies typed
		 * arrays on request.
		 */
		public static final Parcelable.Creator<MemberClaimed> CREATOR = new Parcelable.Creator<AllTask.MemberClaimed>() {

			@Override
			public MemberClaimed createFromParcel(Parcel source) {
				return new MemberClaimed(source);
			}

			@Override
			public MemberClaimed[] newArray(int size) {
				return new MemberClaimed[size];
			} 
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(email);
			dest.writeInt(id);
			dest.writeString(name);
			dest.writeString(display_name);
			dest.writeString(member_type);
		}

		/**
		 * The constructor is private, so objects are built from a parcel only through CREATOR.
		 */
		private MemberClaimed(Parcel in) {
			email = in.readString();
			id = in.readInt();
			name = in.readString();
			display_name = in.readString();
			member_type = in.readString();
		}

		/**
		 * Leaves every field at its default, with null strings and id 0, until the setters are
		 * called.
		 */
		public MemberClaimed() {
		}

	}
	
	/**
	 * Field for field the same as MemberClaimed, with the same parcel order, but held in
	 * member_created. A change to one of these member classes does not carry over to the others.
	 */
	public static class MemberCreated implements Parcelable {
		private String email;
		private int id;
		private String name;
		private String display_name;
		private String member_type;

		public void setEmail(String value) {
			this.email = value;
		}

		public String getEmail() {
			return this.email;
		}

		public void setID(int value) {
			this.id = value;
		}

		public int getID() {
			return this.id;
		}

		public void setName(String value) {
			this.name = value;
		}

		public String getName() {
			return this.name;
		}

		public void setDisplayName(String value) {
			this.display_name = value;
		}

		public String getDisplayName() {
			return this.display_name;
		}

		public void setMemberType(String value) {
			this.member_type = value;
		}

		public String getMemberType() {
			return this.member_type;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<MemberCreated> CREATOR = new Parcelable.Creator<AllTask.MemberCreated>() {

			@Override
			public MemberCreated createFromParcel(Parcel source) {
				return new MemberCreated(source);
			}

			@Override
			public MemberCreated[] newArray(int size) {
				return new MemberCreated[size];
			} 
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(email);
			dest.writeInt(id);
			dest.writeString(name);
			dest.writeString(display_name);
			dest.writeString(member_type);
		}

		private MemberCreated(Parcel in) {
			email = in.readString();
			id = in.readInt();
			name = in.readString();
			display_name = in.readString();
			member_type = in.readString();
		}

		public MemberCreated() {
		}

	}
	

	/**
	 * Another copy of the five-field member layout, held in member_modified. It writes and reads
	 * email, id, name, display_name and member_type in that order.
	 */
	public static class MemberModified implements Parcelable {
		private String email;
		private int id;
		private String name;
		private String display_name;
		private String member_type;

		public void setEmail(String value) {
			this.email = value;
		}

		public String getEmail() {
			return this.email;
		}

		public void setID(int value) {
			this.id = value;
		}

		public int getID() {
			return this.id;
		}

		public void setName(String value) {
			this.name = value;
		}

		public String getName() {
			return this.name;
		}

		public void setDisplayName(String value) {
			this.display_name = value;
		}

		public String getDisplayName() {
			return this.display_name;
		}

		public void setMemberType(String value) {
			this.member_type = value;
		}

		public String getMemberType() {
			return this.member_type;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<MemberModified> CREATOR = new Parcelable.Creator<AllTask.MemberModified>() {

			@Override
			public MemberModified createFromParcel(Parcel source) {
				return new MemberModified(source);
			}

			@Override
			public MemberModified[] newArray(int size) {
				return new MemberModified[size];
			} 
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(email);
			dest.writeInt(id);
			dest.writeString(name);
			dest.writeString(display_name);
			dest.writeString(member_type);
		}

		private MemberModified(Parcel in) {
			email = in.readString();
			id = in.readInt();
			name = in.readString();
			display_name = in.readString();
			member_type = in.readString();
		}

		public MemberModified() {
		}

	}

	/**
	 * One volunteer request, holding ids plus two nested member objects. The six scalar fields are
	 * written first in a fixed order, then member_suggested and member_requested as nested
	 * parcelables, and the Parcel constructor reads them back in the same sequence.
	 */
	public static class VolunteerRequests implements Parcelable {
		private int community_id;
		private int id;
		private int member_id;
		private int requested_by;
		private String requested_on;
		private int task_id;
		private MemberSuggested member_suggested;
		private MemberRequested member_requested;

		public void setCommunityId(int value) {
			this.community_id = value;
		}

		public int getCommunityId() {
			return this.community_id;
		}

		public void setID(int value) {
			this.id = value;
		}

		public int getID() {
			return this.id;
		}

		public void setMemberId(int value) {
			this.member_id = value;
		}

		public int getMemberId() {
			return this.member_id;
		}

		public void setRequestedBy(int value) {
			this.requested_by = value;
		}

		public int getRequestedBy() {
			return this.requested_by;
		}

		public void setRequestedOn(String value) {
			this.requested_on = value;
		}

		public String getRequestedOn() {
			return this.requested_on;
		}

		public void setTaskId(int value) {
			this.task_id = value;
		}

		public int getTaskId() {
			return this.task_id;
		}

		public void setSuggested(MemberSuggested value) {
			this.member_suggested = value;
		}

		public MemberSuggested getSuggested() {
			return this.member_suggested;
		}

		public void setRequested(MemberRequested value) {
			this.member_requested = value;
		}

		public MemberRequested getRequested() {
			return this.member_requested;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<VolunteerRequests> CREATOR = new Parcelable.Creator<AllTask.VolunteerRequests>() {

			@Override
			public VolunteerRequests createFromParcel(Parcel source) {
				return new VolunteerRequests(source);
			}

			@Override
			public VolunteerRequests[] newArray(int size) {
				return new VolunteerRequests[size];
			} 
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(community_id);
			dest.writeInt(id);
			dest.writeInt(member_id);
			dest.writeInt(requested_by);
			dest.writeString(requested_on);
			dest.writeInt(task_id);
			dest.writeParcelable(member_suggested, flags);
			// writeParcelable records the class name before the object's own fields, and that name
			// is how readParcelable picks the right CREATOR. A null member is written as a null
			// marker and reads back as null.
			dest.writeParcelable(member_requested, flags);
		}

		private VolunteerRequests(Parcel in) {
			community_id = in.readInt();
			id = in.readInt();
			member_id = in.readInt();
			requested_by = in.readInt();
			requested_on = in.readString();
			task_id = in.readInt();
			// readParcelable needs a class loader to resolve the class named in the parcel. The
			// loader of this class is used, so the nested member classes resolve within the app.
			member_suggested = in.readParcelable(getClass().getClassLoader());
			member_requested = in.readParcelable(getClass().getClassLoader());
		}

		public VolunteerRequests() {
		}

		/**
		 * A three-field member snapshot made of email, id and name, parcelled as string, int,
		 * string.
		 */
		public static class MemberSuggested implements Parcelable {
			private String email;
			private int id;
			private String name;

			public void setEmail(String value) {
				this.email = value;
			}

			public String getEmail() {
				return this.email;
			}

			public void setID(int value) {
				this.id = value;
			}

			public int getID() {
				return this.id;
			}

			public void setName(String value) {
				this.name = value;
			}

			public String getName() {
				return this.name;
			}

			@Override
			public int describeContents() {
				return 0;
			}

			/**
			 * The generic type here is spelled out in full because this class is nested two levels
			 * deep inside AllTask.
			 */
			public static final Parcelable.Creator<MemberSuggested> CREATOR = new Parcelable.Creator<AllTask.VolunteerRequests.MemberSuggested>() {

				@Override
				public MemberSuggested createFromParcel(Parcel source) {
					return new MemberSuggested(source);
				}

				@Override
				public MemberSuggested[] newArray(int size) {
					return new MemberSuggested[size];
				} 
			};

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(email);
				dest.writeInt(id);
				dest.writeString(name);
			}

			private MemberSuggested(Parcel in) {
				email = in.readString();
				id = in.readInt();
				name = in.readString();
			}

			public MemberSuggested() {
			}

		}

		/**
		 * The same three fields and parcel order as MemberSuggested, kept as a separate type for
		 * member_requested.
		 */
		public static class MemberRequested implements Parcelable {
			private String email;
			private int id;
			private String name;

			public void setEmail(String value) {
				this.email = value;
			}

			public String getEmail() {
				return this.email;
			}

			public void setID(int value) {
				this.id = value;
			}

			public int getID() {
				return this.id;
			}

			public void setName(String value) {
				this.name = value;
			}

			public String getName() {
				return this.name;
			}

			@Override
			public int describeContents() {
				return 0;
			}

			public static final Parcelable.Creator<MemberRequested> CREATOR = new Parcelable.Creator<AllTask.VolunteerRequests.MemberRequested>() {

				@Override
				public MemberRequested createFromParcel(Parcel source) {
					return new MemberRequested(source);
				}

				@Override
				public MemberRequested[] newArray(int size) {
					return new MemberRequested[size];
				} 
			};

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(email);
				dest.writeInt(id);
				dest.writeString(name);
			}

			private MemberRequested(Parcel in) {
				email = in.readString();
				id = in.readInt();
				name = in.readString();
			}

			public MemberRequested() {
			}

		}

	}

	/**
	 * getParcelableExtra rebuilds a task through this creator, which is how AddToCalendar receives
	 * the task it shows.
	 */
	public static final Parcelable.Creator<AllTask> CREATOR = new Parcelable.Creator<AllTask>() {

		@Override
		public AllTask createFromParcel(Parcel source) {
			return new AllTask(source);
		}

		@Override
		public AllTask[] newArray(int size) {
			return new AllTask[size];
		} 
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these 24 writes is the wire format that the Parcel constructor reads back.
		// A field that is added, removed or moved must be changed in both methods together, or
		// every later value is read into the wrong field.
		dest.writeInt(claimed_by);
		dest.writeString(claimed_on);
		dest.writeInt(community_id);
		dest.writeInt(created_by);
		dest.writeString(created_on);
		dest.writeString(description);
		dest.writeString(end_date);
		dest.writeString(end_time);
		dest.writeInt(id);
		// readBooleanArray requires the target array's length to match the stored length, which is
		// why the constructor sizes its array to exactly 1 and then takes index 0.
		dest.writeBooleanArray(new boolean[]{is_completed});
		dest.writeString(location);
		dest.writeString(map_latitude);
		dest.writeString(map_longitude);
		dest.writeInt(modified_by);
		dest.writeString(modified_on);
		dest.writeString(repeat_interval);
		dest.writeString(start_date);
		dest.writeString(start_time);
		dest.writeString(title);
		dest.writeParcelable(community, flags);
		dest.writeParcelable(member_claimed, flags);
		dest.writeParcelable(member_created, flags);
		dest.writeParcelable(member_modified, flags);
		// writeTypedList stores each VolunteerRequests without its class name, so reading the list
		// back needs VolunteerRequests.CREATOR to be passed explicitly.
		dest.writeTypedList(volunteer_requests);
	}

	private AllTask(Parcel in) {
		claimed_by = in.readInt();
		claimed_on = in.readString();
		community_id = in.readInt();
		created_by = in.readInt();
		created_on = in.readString();
		description = in.readString();
		end_date = in.readString();
		end_time = in.readString();
		id = in.readInt();
		// This is a fresh array of length one to match the single-element array written by
		// writeToParcel.
		boolean[] myBooleanArray = new boolean[1];
		in.readBooleanArray(myBooleanArray);
		is_completed = myBooleanArray[0];
		location = in.readString();
		map_latitude = in.readString();
		map_longitude = in.readString();
		modified_by = in.readInt();
		modified_on = in.readString();
		repeat_interval = in.readString();
		start_date = in.readString();
		start_time = in.readString();
		title = in.readString();
		// The nested objects are read with this class's loader so that the classes named in the
		// parcel resolve in the app's code.
		community = in.readParcelable(this.getClass().getClassLoader());
		member_claimed = in.readParcelable(this.getClass().getClassLoader());
		member_created = in.readParcelable(this.getClass().getClassLoader());
		member_modified = in.readParcelable(this.getClass().getClassLoader());
		// readTypedList fills the list already created by the field initializer, which runs before
		// this constructor body, so the target is never null here.
		in.readTypedList(volunteer_requests, VolunteerRequests.CREATOR);
	}

	/**
	 * Leaves every field at its Java default except volunteer_requests, which starts empty. Values
	 * then arrive through the setters.
	 */
	public AllTask() {
	}
}
