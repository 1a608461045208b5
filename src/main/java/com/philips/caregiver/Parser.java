/*
 * Turns JSON response bodies into the app's model objects: a login result map, one Community, one
 * AllTask, or a list of AllTask. Each method makes a new Jackson streaming parser over the string
 * and pulls tokens in a loop, choosing a branch by the current field name. Nested objects and
 * arrays are read by inner loops that consume their closing tokens, so the outer loop sees only
 * fields of its own level. Nested records are built up in a scratch object and stored once a
 * chosen closing field is read, after which a new scratch object starts, so the order of fields in
 * the JSON matters. Parse errors are printed and whatever was built so far is returned.
 */
package com.philips.caregiver;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Has no fields, so one instance can serve any number of parses and calls share no state.
 */
public class Parser {
	/**
	 * Builds the login result as a map keyed "email", "id", "name", "community_list",
	 * "volunteer_list", "temp_password", "settings", "token" and "secret". A key is present only
	 * if its field was read, so callers must expect missing keys. On a parse error the map holds
	 * whatever was read before it. The parse methods read a null result, from a failed request,
	 * as an empty body.
	 */
	public HashMap<String, Object> parseLogin(String result)
	{
		HashMap<String, Object> map = new HashMap<String, Object> ();
		ArrayList<Community> list = new ArrayList<Community>();
		JsonFactory f = new JsonFactory();
		 try {
			// A null body becomes an empty string, for which the first nextToken() returns null,
			// so the loop below exits at once and the map stays empty.
			JsonParser jp = f.createJsonParser(result == null ? "" : result);
			// Stops at the first END_OBJECT token, or at the end of the input when the body holds
			// no object. Every object-valued field handled below is consumed by its own inner
			// loop, so the END_OBJECT seen here is the one that closes the top-level object.
			while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken()) {
				// getCurrentName() gives the field name on a FIELD_NAME token and also on the
				// value after it; the opening START_OBJECT has no name and matches no branch.
				String fieldname = jp.getCurrentName();
				if("email".equals(fieldname))
				{
					// Moves from the field name onto its value; the loop's own nextToken() then
					// steps past the value to the next field name.
					jp.nextToken();
					
						map.put("email", jp.getText());
				}
				if ("id".equals(fieldname)) {
					jp.nextToken();
						// getValueAsInt() returns the number, parses a numeric string, and falls
						// back to 0 for text that is not a number.
						map.put("id", jp.getValueAsInt());
				}
				if ("name".equals(fieldname)) {
					jp.nextToken();
						map.put("name", jp.getText());
				}
				if("communities".equals(fieldname))
				{
					
					// Steps onto the START_ARRAY, so the inner loop begins at the first element's
					// START_OBJECT.
					jp.nextToken();
					
					// One Community is filled across the array's tokens and replaced after each
					// member_type, so member_type must be the last field of every community
					// object; a field after it lands on the next community.
					Community comm = new Community();
					
					// each community is complete once its "member_type" has been read
					while(jp.nextToken()!=JsonToken.END_ARRAY)
					{
						
						// Each element's START_OBJECT and END_OBJECT carry no name here, and the
						// loop tests only END_ARRAY, so it runs across all elements until the
						// array closes.
						String namefield =  jp.getCurrentName();
						if("description".equals(namefield))
						{
							jp.nextToken();
								comm.setDescription(jp.getText());
						}
						else if("id".equals(namefield))
						{
							jp.nextToken();
								comm.setID(jp.getValueAsInt());
						}
						else if("name".equals(namefield))
						{
							jp.nextToken();
								comm.setName(jp.getText());
						}
						else if("display_name".equals(namefield))
						{
							jp.nextToken();
								comm.setDisplayName(jp.getText());
						}
						else if("member_type".equals(namefield))
						{
							jp.nextToken();
								comm.setMemberType(jp.getText());
							
							list.add(comm);
							
							comm = new Community();
						}
					}
					// Stored after the whole array is read, so an empty array still puts an empty
					// list under "community_list".
					map.put("community_list", list);
				}
				if("volunteer_requests".equals(fieldname))
				{
					jp.nextToken();
					
					// vr collects one request across many tokens; it is appended to vr_list and
					// replaced only when the email inside "member_requested" is read.
					AllTask.VolunteerRequests vr = new AllTask.VolunteerRequests();
					ArrayList<AllTask.VolunteerRequests> vr_list = new ArrayList<AllTask.VolunteerRequests>();
					
					// a request is complete once its "member_requested" email has been read
					while(jp.nextToken()!=JsonToken.END_ARRAY)
					{
						String namefield =  jp.getCurrentName();
						if("community_id".equals(namefield))
						{
							jp.nextToken();
								vr.setCommunityId(jp.getValueAsInt());
						}
						else if("id".equals(namefield))
						{
							jp.nextToken();
								vr.setID(jp.getValueAsInt());
						}
						else if("member_id".equals(namefield))
						{
							jp.nextToken();
								vr.setMemberId(jp.getValueAsInt());
						}
						else if("requested_by".equals(namefield))
						{
							jp.nextToken();
								vr.setRequestedBy(jp.getValueAsInt());
						}
						else if("requested_on".equals(namefield))
						{
							jp.nextToken();
								vr.setRequestedOn(jp.getText());
						}
						else if("task_id".equals(namefield))
						{
							jp.nextToken();
								vr.setTaskId(jp.getValueAsInt());
						}
						else if("member_suggested".equals(namefield))
						{
							jp.nextToken();
							
							AllTask.VolunteerRequests.MemberSuggested msuggested = new AllTask.VolunteerRequests.MemberSuggested();
							
							// Reads the nested object up to its own END_OBJECT, consuming it so
							// the request's closing brace is left for the array loop.
							while(jp.nextToken() != JsonToken.END_OBJECT)
							{
								String field = jp.getCurrentName();
							
								if("id".equals(field))
								{
									jp.nextToken();
									
										msuggested.setID(jp.getValueAsInt());
								}
								else if("name".equals(field))
								{
									jp.nextToken();
									
										msuggested.setName(jp.getText());
								}
								else if("email".equals(field))
								{
									jp.nextToken();
									
										msuggested.setEmail(jp.getText());
									// The suggested member is attached only when its email is
									// read, so id and name must come before email in that object.
									vr.setSuggested(msuggested);
									
									msuggested = new AllTask.VolunteerRequests.MemberSuggested();
								}
							}
						}
						else if("member_requested".equals(namefield))
						{
							jp.nextToken();
							
							AllTask.VolunteerRequests.MemberRequested mrequested = new AllTask.VolunteerRequests.MemberRequested();
							while(jp.nextToken() != JsonToken.END_OBJECT)
							{
								String field = jp.getCurrentName();
								if("id".equals(field))
								{
									jp.nextToken();
									
										mrequested.setID(jp.getValueAsInt());
								}
								else if("name".equals(field))
								{
									jp.nextToken();
									
										mrequested.setName(jp.getText());
								}
								else if("email".equals(field))
								{
									jp.nextToken();
									
										mrequested.setEmail(jp.getText());
									vr.setRequested(mrequested);
									
									mrequested = new AllTask.VolunteerRequests.MemberRequested();
									// Appends the finished request: a request with fields
									// community_id, id, member_id, requested_by, requested_on,
									// task_id, member_suggested and then member_requested {id,
									// name, email} is added at that last email, so
									// member_requested must close each request.
									vr_list.add(vr);
									vr = new AllTask.VolunteerRequests();
								}
							}
						}
					}
					
				// Stored after the array closes; an empty array stores an empty list.
				map.put("volunteer_list", vr_list);
					
				}
				if("used_temporary_password".equals(fieldname))
				{
					jp.nextToken();
					
					// Stored as an int, so JSON 1 or true both give 1 and 0 or false give 0
					// through getValueAsInt().
					map.put("temp_password", jp.getValueAsInt());
				}
				if("settings".equals(fieldname))
				{
					jp.nextToken();
					
					// A notification key not present in the response leaves its SettingData field
					// at the int default of 0.
					SettingData setting = new SettingData();
					
					// Reads key by key up to the settings object's END_OBJECT, consuming it so the
					// outer loop does not stop on it.
					while(jp.nextToken()!=JsonToken.END_OBJECT)
					{
						String namefield =  jp.getCurrentName();
						
						if("notification:volunteer_request".equals(namefield))
						{
							jp.nextToken();
							setting.setVolunteerRequest(jp.getValueAsInt());
						}
						else if("notification:unclaimed".equals(namefield))
						{
							jp.nextToken();
							setting.setUnclaimed(jp.getValueAsInt());
						}
						else if("notification:claim_deleted".equals(namefield))
						{
							jp.nextToken();
							setting.setClaimDeleted(jp.getValueAsInt());
						}
						else if("notification:volunteer_me".equals(namefield))
						{
							jp.nextToken();
							setting.setVolunteerMe(jp.getValueAsInt());
						}
						else if("notification:volunteer_other".equals(namefield))
						{
							jp.nextToken();
							setting.setVolunteerOther(jp.getValueAsInt());
						}
						else if("notification:new_unclaimed".equals(namefield))
						{
							jp.nextToken();
							setting.setNewUnclaimed(jp.getValueAsInt());
						}
					}
					
					map.put("settings", setting);
				}
				if("token".equals(fieldname))
				{
					jp.nextToken();
					
					// getText() returns the token's text, so a JSON null here is stored as the
					// string "null".
					map.put("token", jp.getText());
				}
				if("secret".equals(fieldname))
				{
					jp.nextToken();
					
					map.put("secret", jp.getText());
				}
			}
			
			// Reached only when no exception was thrown; otherwise a catch block prints the trace
			// and the partly filled map is returned.
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
		
	}
	
	/**
	 * Reads one community object: its description, id and name, plus a "members" array turned into
	 * Community.Members entries. A null or empty body gives a Community with nothing set, and a
	 * parse error returns the fields read before it.
	 */
	public Community parseCommunity(String result)
	{
		Community comm = new Community();
		JsonFactory f = new JsonFactory();
		 try {
			JsonParser jp = f.createJsonParser(result == null ? "" : result);
			
			// Ends at the first END_OBJECT; the members loop consumes each member object's
			// END_OBJECT, so this is the community's closing brace.
			while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken()) {
				String fieldname = jp.getCurrentName();
				
				if("description".equals(fieldname))
				{
					jp.nextToken();
					comm.setDescription(jp.getText());
				}
				if ("id".equals(fieldname)) {
					jp.nextToken();
					comm.setID(jp.getValueAsInt());
				}
				if ("name".equals(fieldname)) {
					jp.nextToken();
					comm.setName(jp.getText());
				}
				if("members".equals(fieldname))
				{
					jp.nextToken();
					
					// One Members object is filled per element and added when member_type is read,
					// so member_type must be the last field of each member; fields after it go to
					// the next member.
					Community.Members members = new Community.Members();
					ArrayList<Community.Members> member_list = new ArrayList<Community.Members>();
					
					while(jp.nextToken()!=JsonToken.END_ARRAY)
					{
						String namefield =  jp.getCurrentName();
						
						if("email".equals(namefield))
						{
							jp.nextToken();
							members.setEmail(jp.getText());
						}
						else if("id".equals(namefield))
						{
							jp.nextToken();
							members.setID(jp.getValueAsInt());
						}
						else if("name".equals(namefield))
						{
							jp.nextToken();
							members.setName(jp.getText());
						}
						else if("display_name".equals(namefield))
						{
							jp.nextToken();
							members.setDisplayName(jp.getText());
						}
						else if("member_type".equals(namefield))
						{
							jp.nextToken();
							members.setMemberType(jp.getText());
							
							member_list.add(members);
							
							members = new Community.Members();
						}
					}
					
					// An empty array sets an empty list; without a "members" field setMembers is
					// never called.
					comm.setMembers(member_list);
				}
			}
			
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return comm;
	}
	
	/**
	 * Reads one task object into an AllTask, setting its scalar fields and its community. The
	 * member_claimed, member_created, member_modified and volunteer_requests values are read past
	 * without being stored, so this method sets none of those parts of the task.
	 */
	public AllTask parseTask(String result)
	{
		AllTask task = new AllTask();
		JsonFactory f = new JsonFactory();
		 try {
			JsonParser jp = f.createJsonParser(result == null ? "" : result);
			
			// An else-if chain, so each token goes to at most one branch.
			while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken()) {
				String fieldname = jp.getCurrentName();
				
				if("description".equals(fieldname))
				{
					jp.nextToken();
					task.setDescription(jp.getText());
				}
				else if ("id".equals(fieldname)) {
					jp.nextToken();
					task.setID(jp.getValueAsInt());
				}
				else if ("end_time".equals(fieldname)) {
					jp.nextToken();
					task.setEndTime(jp.getText());
				}
				else if ("location".equals(fieldname)) {
					jp.nextToken();
					task.setLocation(jp.getText());
				}
				else if ("start_date".equals(fieldname)) {
					jp.nextToken();
					task.setStartDate(jp.getText());
				}
				else if ("start_time".equals(fieldname)) {
					jp.nextToken();
					task.setStartTime(jp.getText());
				}
				else if ("title".equals(fieldname)) {
					jp.nextToken();
					task.setTitle(jp.getText());
				}
				else if("community".equals(fieldname))
				{
					jp.nextToken();
					
					// The community is attached when its name is read, so name must follow
					// description and id; fields after name fill a new Community that is never
					// attached.
					Community comm = new Community();
					
					while(jp.nextToken() != JsonToken.END_OBJECT)
					{
						String namefield =  jp.getCurrentName();
						
						if("description".equals(namefield))
						{
							jp.nextToken();
							comm.setDescription(jp.getText());
						}
						else if("id".equals(namefield))
						{
							jp.nextToken();
							comm.setID(jp.getValueAsInt());
						}
						else if("name".equals(namefield))
						{
							jp.nextToken();
							comm.setName(jp.getText());
							task.setCommunity(comm);
							
							comm = new Community();
						}
					}
				}
				else if("member_claimed".equals(fieldname))
				{
					jp.nextToken();
					
					AllTask.MemberClaimed mclaimed = new AllTask.MemberClaimed();
					
					// contents are skipped
					while(jp.nextToken() != JsonToken.END_OBJECT)
					{
						
					}
				}
				else if("member_created".equals(fieldname))
				{
					jp.nextToken();
					
					AllTask.MemberCreated mcreated = new AllTask.MemberCreated();
					
					// Passes over tokens up to the first END_OBJECT, as the member_claimed branch
					// does.
					while(jp.nextToken() != JsonToken.END_OBJECT)
					{
						
					}
				}
				else if("member_modified".equals(fieldname))
				{
					jp.nextToken();
					
					AllTask.MemberModified mm = new AllTask.MemberModified();
					
					while(jp.nextToken() != JsonToken.END_OBJECT)
					{
						
					}
				}
				else if("volunteer_requests".equals(fieldname))
				{
					jp.nextToken();
					
					AllTask.VolunteerRequests vr = new AllTask.VolunteerRequests();
					
					// Passes over tokens up to the first END_ARRAY; the END_OBJECT tokens of the
					// request objects do not stop it.
					while(jp.nextToken()!=JsonToken.END_ARRAY)
					{
					
					}
				}
			}
			
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returned even after a parse error, holding the fields read before it.
		return task;
	}
	
	
	
	/**
	 * Expects a top-level JSON array of task objects and stops at the first END_ARRAY, or at the
	 * end of the input when the body holds no array. The only nested array read here is
	 * "volunteer_requests", and its inner loop consumes that array's END_ARRAY.
	 */
	public ArrayList<AllTask> parseAllTask(String result)
	{
		// One AllTask is appended per task object; an empty array, empty body or null body returns
		// an empty list.
		ArrayList<AllTask> task_list = new ArrayList<AllTask>();
	 // Filled across the tokens of one task and replaced after its "volunteer_requests" array, so
	 // each task object needs that field as its last; fields after it go into the next task.
	 AllTask alltask = new AllTask();
		JsonFactory f = new JsonFactory();
		JsonParser jp;
		try {
			jp = f.createJsonParser(result == null ? "" : result);
			while(jp.nextToken()!= JsonToken.END_ARRAY && jp.hasCurrentToken())
			{
				String fieldname =  jp.getCurrentName();
				
				if("claimed_by".equals(fieldname)){
					  jp.nextToken();
					
					  alltask.setClaimedBy(jp.getValueAsInt());
				}
				else if("is_completed".equals(fieldname)){
					  jp.nextToken();
					  
					  // Logs the raw value for each task read.
					  Log.d("is_completed","Visited value:"+jp.getValueAsInt());
					
					  // Only 1 marks the task completed; JSON true also reads as 1, while 0,
					  // false, other numbers or non-numeric text give false.
					  if(jp.getValueAsInt()==1){
						alltask.setIsCompleted(true); 
					  }else{
						  alltask.setIsCompleted(false);
					  }
					  
				}
				
				else if("description".equals(fieldname))
				  {
					  jp.nextToken();
					  alltask.setDescription(jp.getText());
				  }
				  else if ("id".equals(fieldname)) {
					  jp.nextToken();
					  alltask.setID(jp.getValueAsInt());
				  }
				  else if ("end_time".equals(fieldname)) {
					  jp.nextToken();
					  alltask.setEndTime(jp.getText());
				  }
				  else if ("location".equals(fieldname)) {
					  jp.nextToken();
					  alltask.setLocation(jp.getText());
				  }
				  else if ("start_date".equals(fieldname)) {
					  jp.nextToken();
					  alltask.setStartDate(jp.getText());
				  }
				  else if ("start_time".equals(fieldname)) {
					  jp.nextToken();
					  alltask.setStartTime(jp.getText());
				  }
				  else if ("title".equals(fieldname)) {
					  jp.nextToken();
					  alltask.setTitle(jp.getText());
				  }
				  else if("community".equals(fieldname))
				  {	
					  jp.nextToken();
					  
					  // Attached to the task when its name is read and then replaced, as in
					  // parseTask, so name must come after description and id.
					  Community comm = new Community();
					  
					  while(jp.nextToken()!= JsonToken.END_OBJECT)
					  {
						  String namefield = jp.getCurrentName();
						  if("description".equals(namefield))
						  {
							  jp.nextToken();
							  comm.setDescription(jp.getText());
						  }
						  else if ("id".equals(namefield))
						  {
							  jp.nextToken();
							  comm.setID(jp.getValueAsInt());
						  }
						  else if ("name".equals(namefield))
						  {
							  jp.nextToken();
							  comm.setName(jp.getText());
							  alltask.setCommunity(comm);
							  
							  comm = new Community();
						  }
					  }
				  }
				  else if("member_claimed".equals(fieldname))
				  {
					  jp.nextToken();
					  
					  AllTask.MemberClaimed mclaimed = new AllTask.MemberClaimed();
					  
					  // The claimed member is attached only once member_type is read, so that
					  // field must close the member_claimed object; member_created and
					  // member_modified below follow the same rule.
					  while(jp.nextToken()!= JsonToken.END_OBJECT)
					  {
						String namefield = jp.getCurrentName();
						if("email".equals(namefield))
						{
							jp.nextToken();
							mclaimed.setEmail(jp.getText());
						}
						  else if ("id".equals(namefield))
						  {
							  jp.nextToken();
							  mclaimed.setID(jp.getValueAsInt());
						  }
						  else if ("name".equals(namefield))
						  {
							  jp.nextToken();
							  mclaimed.setName(jp.getText());
						  }
						  else if("display_name".equals(namefield))
						  {
							  jp.nextToken();
							  mclaimed.setDisplayName(jp.getText());
						  }
						  else if("member_type".equals(namefield))
						  {
							  jp.nextToken();
							  mclaimed.setMemberType(jp.getText());
							  alltask.setMemberClaimed(mclaimed);
							  
							  mclaimed = new AllTask.MemberClaimed();
						  }
					  }
				  }
				  else if("member_created".equals(fieldname))
				  {
					  jp.nextToken();
					  
					  AllTask.MemberCreated mcreated = new AllTask.MemberCreated();
					  
					  while(jp.nextToken()!= JsonToken.END_OBJECT)
					  {
						  String namefield = jp.getCurrentName();
						  if("email".equals(namefield))
						  {
							  jp.nextToken();
							  mcreated.setEmail(jp.getText());
						  }
						  else if ("id".equals(namefield))
						  {
							  jp.nextToken();
							  mcreated.setID(jp.getValueAsInt());
						  }
						  else if ("name".equals(namefield))
						  {
							  jp.nextToken();
							  mcreated.setName(jp.getText());
						  }
						  else if("display_name".equals(namefield))
						  {
							  jp.nextToken();
							  mcreated.setDisplayName(jp.getText());
						  }
						  else if("member_type".equals(namefield))
						  {
							  jp.nextToken();
							  mcreated.setMemberType(jp.getText());
							  
							  alltask.setMemberCreated(mcreated);
							  
							  mcreated = new AllTask.MemberCreated();
						  }
					  }
				  }
				  else if("member_modified".equals(fieldname))
				  {
					  jp.nextToken();
					  
					  AllTask.MemberModified mm = new AllTask.MemberModified();
					  
					  while(jp.nextToken()!= JsonToken.END_OBJECT)
					  {
						  String namefield = jp.getCurrentName();
						  if("email".equals(namefield))
						  {
							  jp.nextToken();
							  mm.setEmail(jp.getText());
						  }
						  else if ("id".equals(namefield))
						  {
							  jp.nextToken();
							  mm.setID(jp.getValueAsInt());
						  }
						  else if ("name".equals(namefield))
						  {
							  jp.nextToken();
							  mm.setName(jp.getText());
						  }
						  else if("display_name".equals(namefield))
						  {
							  jp.nextToken();
							  mm.setDisplayName(jp.getText());
						  }
						  else if("member_type".equals(namefield))
						  {
							  jp.nextToken();
							  mm.setMemberType(jp.getText());
						  
							  alltask.setMemberModified(mm);
							
							  mm = new AllTask.MemberModified();
						  }
					  }
				  }
				  else if("volunteer_requests".equals(fieldname))
				  {
					  jp.nextToken();
					
					  AllTask.VolunteerRequests vr = new AllTask.VolunteerRequests();
					  ArrayList<AllTask.VolunteerRequests> vr_list = new ArrayList<AllTask.VolunteerRequests>();
					
					  // Builds requests as parseLogin does: each request is appended when the
					  // email inside its member_requested object is read.
					  while(jp.nextToken()!=JsonToken.END_ARRAY)
					  {
						String namefield =  jp.getCurrentName();
						if("community_id".equals(namefield))
						{
							jp.nextToken();
							vr.setCommunityId(jp.getValueAsInt());
						}
						else if("id".equals(namefield))
						{
							jp.nextToken();
							vr.setID(jp.getValueAsInt());
						}
						else if("member_id".equals(namefield))
						{
							jp.nextToken();
							vr.setMemberId(jp.getValueAsInt());
						}
						else if("requested_by".equals(namefield))
						{
							jp.nextToken();
							vr.setRequestedBy(jp.getValueAsInt());
						}
						else if("requested_on".equals(namefield))
						{
							jp.nextToken();
							vr.setRequestedOn(jp.getText());
						}
						else if("task_id".equals(namefield))
						{
							jp.nextToken();
							vr.setTaskId(jp.getValueAsInt());
						}
						else if("member_suggested".equals(namefield))
						{
							jp.nextToken();
							
							AllTask.VolunteerRequests.MemberSuggested msuggested = new AllTask.VolunteerRequests.MemberSuggested();
							
							while(jp.nextToken() != JsonToken.END_OBJECT)
							{
								String field = jp.getCurrentName();
								
								if("id".equals(field))
								{
									jp.nextToken();
									msuggested.setID(jp.getValueAsInt());
								}
								else if("name".equals(field))
								{
									jp.nextToken();
									msuggested.setName(jp.getText());
								}
								else if("email".equals(field))
								{
									jp.nextToken();
									msuggested.setEmail(jp.getText());
									
									vr.setSuggested(msuggested);
									
									msuggested = new AllTask.VolunteerRequests.MemberSuggested();
								}
							}
						}
						else if("member_requested".equals(namefield))
						{
							jp.nextToken();
							
							AllTask.VolunteerRequests.MemberRequested mrequested = new AllTask.VolunteerRequests.MemberRequested();
							
							while(jp.nextToken() != JsonToken.END_OBJECT)
							{
								String field = jp.getCurrentName();
								if("id".equals(field))
								{
									jp.nextToken();
									mrequested.setID(jp.getValueAsInt());
								}
								else if("name".equals(field))
								{
									jp.nextToken();
									mrequested.setName(jp.getText());
								}
								else if("email".equals(field))
								{
									jp.nextToken();
									mrequested.setEmail(jp.getText());
									vr.setRequested(mrequested);
									mrequested = new AllTask.VolunteerRequests.MemberRequested();
									vr_list.add(vr);
									vr = new AllTask.VolunteerRequests();
								}
							}
						}
					}
					// Set even when the array is empty, giving the task an empty list.
					alltask.setVolunteerRequests(vr_list);
					
					// "volunteer_requests" is treated as the last field of a task
					task_list.add(alltask);
					alltask = new AllTask();
				  }
			}
			
			// Reached only when no exception was thrown; on an error the tasks completed so far
			// are still returned.
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Holds every task whose "volunteer_requests" field was read before the array ended or a
		// parse error stopped the loop.
		return task_list;
	}

}
