/*
 * Applies a caller's edit to one existing Android contact, either rewriting its detail rows or
 * putting it into a group, as a single ContactsContract batch. updateContact queries every data
 * row of the contact once through RawContactsEntity and hands that cursor to per-field helpers.
 * Each helper rescans the cursor from its first row to find existing data ids, then appends
 * delete, update or insert operations to one shared list. Single-value fields (name, organization,
 * note, photo, group) update the first stored row of their mimetype or insert one. List fields
 * sent as non-empty arrays (phones, emails, addresses, events, relations, IM) delete every stored
 * row of their kind and insert the sent entries, while website entries update the first row and
 * insert the rest. Inserts target the raw contact id that getId stores in mRawContactId before any
 * helper runs, and the outcome is reported through a status/code JSON callback.
 */
package com.dorrobex.dvcontacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.dorrobex.dvcontacts.utils.LogUtil;
import com.dorrobex.dvcontacts.utils.MouleUtil;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * update or move contact
 */
public class UpdateContact{
	/**
	 * Raw contact id for the current call, set by getId before any helper runs and read by every
	 * insert that createaOperation builds; as an instance field it is overwritten by the next call
	 * on the same object.
	 */
	private String mRawContactId;
	/**
	 * Any type value other than TYPE_UPDATE takes the move branch of updateContact, not only
	 * TYPE_MOVE.
	 */
	public static int TYPE_UPDATE = 1;
	public static int TYPE_MOVE = 2;
	/**
	 * Both paths first need at least one data row for the contact id; otherwise code 1 is reported
	 * and nothing is written. The update path builds operations only for fields present in the
	 * module context, so fields that were not sent keep their stored rows. The move path validates
	 * groupId first and reports code 2 for an unknown or deleted group. A RemoteException from the
	 * batch is only printed, so that path sends no callback.
	 */
	public void updateContact(UZModuleContext uzModuleContext, Context context,int type,UZModule uzModule ){
		ArrayList<ContentProviderOperation> operationList=new ArrayList<ContentProviderOperation>();
		String id = uzModuleContext.optString("id");
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = createCursor(resolver,id);
		// On a fresh cursor moveToNext is true only when the contact has at least one data row.
		if(cursor.moveToNext()){
			if(type == TYPE_UPDATE){
				// Must run before the add helpers, since every insert they build reads
				// mRawContactId.
				mRawContactId = getId(resolver,id);
				// The order of these calls fixes the order of the operations in the batch, the
				// deletions of old list rows included.
				addNameValues(operationList,uzModuleContext,cursor,id);
				addPhoneValues(operationList,uzModuleContext,cursor,id,resolver);
				addEmailValues(operationList,uzModuleContext,cursor,id,resolver);
				addAddressValues(operationList,uzModuleContext,cursor,id,resolver);
				addOrgValues(operationList,uzModuleContext,cursor,id);
				addNoteValues(operationList,uzModuleContext,cursor,id);
				addPhotoValues(operationList,uzModuleContext,cursor,id,uzModule);
				addWebPageValues(operationList,uzModuleContext,cursor,id,resolver);
				addEventValues(operationList,uzModuleContext,cursor,id,resolver);
				addRelationValues(operationList,uzModuleContext,cursor,id,resolver);
				addIMValues(operationList,uzModuleContext,cursor,id,resolver);
			}else{
				mRawContactId = getId(resolver,id);
				// Checked here so that a missing or deleted group ends the call with code 2 before
				// any operation is built; the cursor is closed in this branch because the return
				// skips the close at the end.
				if(!isHasGroup(context,String.valueOf(uzModuleContext.optString("groupId")))){
					 callBack(uzModuleContext,2);
					 cursor.close();
					 return;
					}
				// addGroupValues repeats the existence check, so after the check above it normally
				// finds the group and adds one membership operation.
				addGroupValues(operationList,uzModuleContext,cursor,id,context);
			}
			// Both paths end in one batch call; an update that sent no recognised field still
			// calls applyBatch, with an empty list.
			applyBatch(uzModuleContext,context,operationList);
		}else{
			callBack(uzModuleContext,1);
		}
		cursor.close();
	}
	/**
	 * 更新通讯录
	 * */
	private void applyBatch(UZModuleContext uzModuleContext,Context context,ArrayList<ContentProviderOperation> operationList){
		ContentResolver resolver = context.getContentResolver();
		try {
			ContentProviderResult [] r =  resolver.applyBatch(ContactsContract.AUTHORITY,operationList);
			callBack(uzModuleContext,r);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			callBack(uzModuleContext,-1);
			e.printStackTrace();
		}
		
	}
	/**
	 * 对更新或移动结果进行返回
	 * */
	private void callBack(UZModuleContext moduleContext,ContentProviderResult [] result){
		
		try {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			if(result!=null){
				ret.put("status", true);
				err.put("code",0);
				moduleContext.error(ret, err, false);
			}else{
				ret.put("status", false);
				err.put("code",-1);
				moduleContext.error(ret, err, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回错误码
	 * */
	private void callBack(UZModuleContext moduleContext,int result){
		try {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			ret.put("status", false);
			err.put("code", result);
			moduleContext.error(ret, err, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * 创建游标
	 * */
	private Cursor createCursor(ContentResolver resolver ,String id){
		return resolver.query(ContactsContract.RawContactsEntity.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID+" = ? ",new String[]{id},null);
	}
	
	/**
	 * 添加联系人Name
	 * */
	private void addNameValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext, Cursor cursor,String id) {
		if(uzModuleContext.isNull("lastName") && uzModuleContext.isNull("firstName") 
				&& uzModuleContext.isNull("middleName") && uzModuleContext.isNull("prefix")
				&& uzModuleContext.isNull("suffix")){
		}else{
		ContentValues values = createNameValues(uzModuleContext);
		if (null != values) {
			String already = prepare(cursor, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			if (!TextUtils.isEmpty(already)) {
				addUpdateOperation(operationList, values, already);
			} else {
				ContentProviderOperation cpo = createaOperation(
						values,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,mRawContactId);
				operationList.add(cpo);
			}
		}
	  }
	}

	
	/**联系人名字详情
	 * */
	private ContentValues createNameValues(UZModuleContext uzModuleContext){
		ContentValues values = new ContentValues();
		if(uzModuleContext.isNull("firstName") && uzModuleContext.isNull("lastName")){
			return null;
		}
		String firstName = uzModuleContext.optString("firstName");
		String lastName = uzModuleContext.optString("lastName");
		String middleName = uzModuleContext.optString("middleName");
		String prefix = uzModuleContext.optString("prefix");
		String suffix = uzModuleContext.optString("suffix");
		if(!uzModuleContext.isNull("firstName")){
			values.put(StructuredName.GIVEN_NAME, firstName);
		}
		if(!uzModuleContext.isNull("lastName")){
			values.put(StructuredName.FAMILY_NAME, lastName);
		}
		if(!uzModuleContext.isNull("middleName")){
			values.put(StructuredName.MIDDLE_NAME,middleName);
		}
		if(!uzModuleContext.isNull("prefix")){
			values.put(StructuredName.PREFIX, prefix);
		}
		if(!uzModuleContext.isNull("suffix")){
			values.put(StructuredName.SUFFIX, suffix);
		}
		// DISPLAY_NAME joins the parts with no separators in the order prefix, last, middle,
		// first, suffix. Example: prefix "Dr.", lastName "Li", firstName "Wei", with middleName
		// and suffix both empty, gives "Dr.LiWei".
		values.put(StructuredName.DISPLAY_NAME, prefix+lastName+middleName+firstName+suffix);
		return values;
	}
	
	/**
	 * 添加分组
	 * */
	
	private void addGroupValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext,Cursor cursor,String id,Context context){
		String groupId = uzModuleContext.optString("groupId");
		if(!TextUtils.isEmpty(groupId)){
			ContentValues values = new ContentValues();
			if(isHasGroup(context,groupId)){
				String groupAleread = prepare(cursor, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
				if(TextUtils.isEmpty(groupAleread)){
					ContentProviderOperation cpo = createaOperation(values, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,mRawContactId);
					operationList.add(cpo);
				}else{
					addUpdateOperation(operationList, values, groupAleread);
				}
			}
		}
		
	}
	/**
	 * True when the Groups table has a row with this _ID whose DELETED flag is 0, so a group
	 * marked deleted counts as missing. The cursor is closed on both results.
	 */
	private boolean isHasGroup(Context context,String groupId){
		String selection = ContactsContract.Groups.DELETED+" = ? and "+ContactsContract.Groups._ID+" = ?";
		String[] selectionArgs = new String []{String.valueOf(0),groupId};
		Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, selection, selectionArgs, null);
		if(cursor.getCount()>0){
			cursor.close();
			return true;
		}else{
			cursor.close();
			return false;
		}
	}
	
	
	/**
	 * 添加多个电话
	 * */
	private void addPhoneValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		 List<ContentProviderOperation> phones = phones(uzModuleContext,cursor,id,resolver);
		 if(null != phones){
			 for(ContentProviderOperation phone : phones){
				 operationList.add(phone);
			 }
		 }
	}
	
	/**
	 * 添加多个日期（生日）
	 * */
	private void addEventValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		 List<ContentProviderOperation> events = events(uzModuleContext,cursor,id,resolver);
		 if(null != events){
			 for(ContentProviderOperation event : events){
				 operationList.add(event);
			 }
		 }
	}
	/**
	 * 添加联系人关系
	 * */
	private void addRelationValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		 List<ContentProviderOperation> relations = relations(uzModuleContext,cursor,id,resolver);
		 if(null != relations){
			 for(ContentProviderOperation relation : relations){
				 operationList.add(relation);
			 }
		 }
	}
	/**
	 *添加IM 
	 * */
	private void addIMValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		 List<ContentProviderOperation> ims = ims(uzModuleContext,cursor,id,resolver);
		 if(null != ims){
			 for(ContentProviderOperation im : ims){
				 operationList.add(im);
			 }
		 }
	}
	
	/**
	 * 处理多个电话
	 * */
	private List<ContentProviderOperation> phones(UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		JSONArray phones = uzModuleContext.optJSONArray("phones");
		if(phones!=null){
			// One ContentValues is refilled for every entry, and each entry puts the same three
			// keys, so no value from an earlier entry survives into a later insert.
			ContentValues values = new ContentValues();
			int size = phones.length();
			if(size >0){
				ArrayList<ContentProviderOperation> phoneOperation = new ArrayList<ContentProviderOperation>();
				ContentProviderOperation phoneCpo;
				List<String> phone_ids = preparePhones(cursor);
				for(int j = 0;j<phone_ids.size();j++){
					// Each old phone row is deleted by an operation of the same batch as the
					// inserts, not on its own ahead of them.
					deletePhones(phoneOperation,phone_ids.get(j));
				}
				for(int i=0;i<size;i++){
					JSONObject phone = phones.optJSONObject(i);
					// Each entry must be a JSON object with at least one key; only its first key
					// is read and any others are ignored.
					Iterator<String> keys = phone.keys();
					String next = keys.next();
					// getPhoneType returns an int constant, unlike the String results of the other
					// type helpers. A label it does not know gives TYPE_CUSTOM, and LABEL keeps
					// the text.
					values.put(ContactsContract.CommonDataKinds.Phone.TYPE, getPhoneType(next));
					values.put(ContactsContract.CommonDataKinds.Phone.LABEL, next);
					values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phones.optJSONObject(i).optString(next));
					phoneCpo = createaOperation(values, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,mRawContactId);
					phoneOperation.add(phoneCpo);
				}
				return phoneOperation;
			}
			
		}
		return null;
	}
	/**
	 * 处理多个联系人关系
	 * */
	private List<ContentProviderOperation> relations(UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		JSONArray relations = uzModuleContext.optJSONArray("contactRelation");
		if(relations!=null){
			ContentValues values = new ContentValues();
			int size = relations.length();
			if(size>0){
				ArrayList<ContentProviderOperation> relationsOperation = new ArrayList<ContentProviderOperation>();
				ContentProviderOperation relationCpo;
				delecAlready(cursor,relationsOperation,ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
				for(int i=0;i<size;i++){
					JSONObject relation = relations.optJSONObject(i);
					Iterator<String> keys = relation.keys();
					String next = keys.next();
					values.put(ContactsContract.CommonDataKinds.Relation.TYPE, getRelationType(next)); 
					values.put(ContactsContract.CommonDataKinds.Relation.LABEL, next); 
					values.put(ContactsContract.CommonDataKinds.Relation.NAME, relations.optJSONObject(i).optString(next)); 
					relationCpo = createaOperation(values, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE,mRawContactId);
					relationsOperation.add(relationCpo);
				}
				return relationsOperation;
			}
		}
		return null;
	}
	/**
	 * 添加 instantMessageAddresses
	 * */
	private List<ContentProviderOperation> ims(UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		JSONArray instantMessageAddresses = uzModuleContext.optJSONArray("instantMessageAddresses");
		if(instantMessageAddresses!=null){
			ContentValues values = new ContentValues();
			int size = instantMessageAddresses.length();
			if(size>0){
				ArrayList<ContentProviderOperation> imOperation = new ArrayList<ContentProviderOperation>();
				ContentProviderOperation imCpo;
				delecAlready(cursor,imOperation,ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
				for(int i=0;i<size;i++){
					JSONObject im = instantMessageAddresses.optJSONObject(i);
					Iterator<String> keys = im.keys();
					String next = keys.next();
					// The protocol constant is stored in Im.PROTOCOL.
					values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, getImType(next)); 
					values.put(ContactsContract.CommonDataKinds.Im.LABEL, next); 
					values.put(ContactsContract.CommonDataKinds.Im.DATA, instantMessageAddresses.optJSONObject(i).optString(next)); 
					imCpo = createaOperation(values, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,mRawContactId);
					imOperation.add(imCpo);
				}
				return imOperation;
			}
		}
		return null;
	}
	
	/**
	 * 获取IM类型
	 * */
	private String getImType(String type){
		String value = String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM);
		switch (type) {
		case "AIM":
			value = String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM);
			break;
		case "雅虎":
			value = String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO);
			break;
		case "Skype":
			value = String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE);
			break;
		case "QQ":
			value = String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ);
			break;
		case "环聊":
			value = String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
			break;
		case "ICQ":
			value = String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ);
			break;
		case "Jabber":
			value = String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);
			break;
		default:
			value = String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
			break;
		}
		return value;
	}
	/**
	 * 获取联系人关系类型
	 * */
	private String getRelationType(String type){
		String value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM);
		switch (type) {
		case "父亲":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_FATHER);
			break;
		case "母亲":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER);
			break;
		case "父母":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_PARENT);
			break;
		case "助理":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT);
			break;
		case "兄弟":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER);
			break;
		case "子女":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_CHILD);
			break;
		case "同居伴侣":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER);
			break;
		case "朋友":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND);
			break;
		case "经理":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER); 
			break;
		case "亲属":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE);
			break;
		case "姐妹":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_SISTER);
			break;
		case "合作伙伴":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER);
			break;
		case "介绍人":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_REFERRED_BY);
			break;
		case "配偶":
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE);
			break;
		default:
			value = String.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM);
			break;
		}
		return value;
	}
	/**
	 * 处理多个日期（生日）
	 * */
	private List<ContentProviderOperation> events(UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		JSONArray events = uzModuleContext.optJSONArray("dates");
		if(events!=null){
			ContentValues values = new ContentValues();
			int size = events.length();
			if(size >0){
				ArrayList<ContentProviderOperation> eventOperation = new ArrayList<ContentProviderOperation>();
				ContentProviderOperation eventCpo;
				delecAlready(cursor,eventOperation,ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
				for(int i=0;i<size;i++){
					JSONObject event = events.optJSONObject(i);
					Iterator<String> keys = event.keys();
					String next = keys.next();
					// Only the label 生日 keeps TYPE_BIRTHDAY; every other label is stored with
					// TYPE_CUSTOM and the label as text.
					String type;
					if(TextUtils.equals(next, "生日")){
						type = String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
					}else{
						type = String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM);
					}
					// The whole entry is passed, not its value, because getEventDate reads the
					// first key itself.
					String startDate = getEventDate(events.optJSONObject(i));
					values.put(ContactsContract.CommonDataKinds.Event.TYPE, type);
					values.put(ContactsContract.CommonDataKinds.Event.LABEL, next);
					values.put(ContactsContract.CommonDataKinds.Event.START_DATE, startDate);
					eventCpo = createaOperation(values, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,mRawContactId);
					eventOperation.add(eventCpo);
				}
				return eventOperation;
			}
			
		}
		return null;
	}
	/**获取日期
	 * 
	 * */
	private String getEventDate(JSONObject json){
		String value = "";
		if(json!=null){
			if(json.keys().hasNext()){
				// The nested object is read under the first key; a value that is not an object is
				// stored as given.
				JSONObject dateParts = json.optJSONObject(json.keys().next());
				if(dateParts == null){
					return json.optString(json.keys().next());
				}
				if(!dateParts.isNull("year")){
					// optInt gives 0 for a value that cannot be read as a number, so a present but
					// non-numeric year is written as 0年.
					value=dateParts.optInt("year")+"年";
				}
				if(!dateParts.isNull("month")){
					value=value+dateParts.optInt("month")+"月";
				}
				if(!dateParts.isNull("day")){
					value = value+dateParts.optInt("day")+"日";
				}
			}
		}
		return value;
		
	}
	
	/**
	 * 删除已有记录
	 * */
	public void delecAlready(Cursor cursor,List<ContentProviderOperation> operationList,String type){
		// Every data id of the given mimetype is taken from the cursor, and a delete of each one
		// is added to the operations.
		List<String> dataIds = prepareDataIds(cursor,type);
		for(int i = 0;i<dataIds.size();i++){
			deleteDatas(operationList,dataIds.get(i),type);
		}
	}
	
	/**
	 * 处理多个网址
	 * */
	private List<ContentProviderOperation> webpages(UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		JSONArray webPages = uzModuleContext.optJSONArray("url");
		if(webPages!=null){
			ContentValues values = new ContentValues();
			int size = webPages.length();
			if(size>0){
				ArrayList<ContentProviderOperation> webPageOperation = new ArrayList<ContentProviderOperation>();
				ContentProviderOperation webPageCpo;
				String alread = prepare(cursor,ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				for(int i=0;i < size;i++){
					JSONObject webPage = webPages.optJSONObject(i);
					Iterator<String> keys = webPage.keys();
					String next = keys.next();
					if(TextUtils.equals(next, "网站")){
						values.put(ContactsContract.CommonDataKinds.Website.URL, webPages.optJSONObject(i).optString(next));
						// The first matching entry updates the first website row when one exists;
						// the others are inserted.
						if(!TextUtils.isEmpty(alread)){
							addUpdateOperation(webPageOperation, values, alread);
							alread = null;
						}else{
							webPageCpo = createaOperation(values, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,mRawContactId);
							webPageOperation.add(webPageCpo);
						}
					}
				}
				return webPageOperation;
			}
		}
		return null;
	}
	/**
	 * 获得电话的类型
	 * */
	private int getPhoneType(String type){
		int value = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		switch (type) {
		case "家庭":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			break;
		case "手机":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			break;
		case "单位":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
			break;
		case "工作传真":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
			break;
		case "家庭传真":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
			break;
		case "传呼机":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
			break;
		case "工作电话":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
			break;
		case "主要":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
			break;
		case "其他":
			value = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
			break;
		default:
			break;
		}
		return value;
		
	}
	/**
	 * 获取在mimetype下所有dataId
	 * */
	private List<String> prepareDataIds(Cursor cursor ,String mimetype){
		int count = cursor.getCount();
		List<String> dataIds = new ArrayList<String>();
		cursor.moveToFirst();
		for(int i = 0;i<count;i++){
			 String rowMimetype = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
			 if(rowMimetype.equals(mimetype)){
				 dataIds.add(String.valueOf(cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContactsEntity.DATA_ID))));
			 }
			 cursor.moveToNext();
		}
		return dataIds;
	}
	/**
	 * 获取电话所有数据ID
	 * */
	private List<String> preparePhones(Cursor cursor){
		int count = cursor.getCount();
		List<String> ids = new ArrayList<String>();
		cursor.moveToFirst();
		for(int i = 0;i<count;i++){
			 String mimetype = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
			 if(mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){
				 ids.add(String.valueOf(cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContactsEntity.DATA_ID))));
			 }
			 cursor.moveToNext();
		}
		return ids;
	}
	
	/**Email数据
	 * */
	private List<String> prepareEmails(Cursor cursor){
		int count = cursor.getCount();
		List<String> emails = new ArrayList<String>();
		cursor.moveToFirst();
		for(int i = 0;i<count;i++){
			 String mimetype = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
			 if(mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)){
				 emails.add(String.valueOf(cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContactsEntity.DATA_ID))));
			 }
			 cursor.moveToNext();
		}
		return emails;
	}
	/**获取address ID
	 * */
	private List<String> prepareAddress(Cursor cursor){
		int count = cursor.getCount();
		List<String> addressIds = new ArrayList<String>();
		cursor.moveToFirst();
		for(int i = 0;i<count;i++){
			 String mimetype = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
			 if(mimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)){
				 addressIds.add(String.valueOf(cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContactsEntity.DATA_ID))));
			 }
			 cursor.moveToNext();
		}
		return addressIds;
	}
	
	/**
	 * 修改Email数据
	 * */
	private void addEmailValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		 List<ContentProviderOperation> emails = emails(uzModuleContext,cursor,id,resolver);
		 if(null != emails){
			 for(ContentProviderOperation email : emails){
				 operationList.add(email);
			 }
		 }
		
	}
	
	/**
	 * 对传入的Email进行修改
	 * */
	private List<ContentProviderOperation> emails(UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		JSONArray emails = uzModuleContext.optJSONArray("emails");
		if(emails!=null){
			ContentValues values = new ContentValues();
			int size = emails.length();
			if(size >0){
				ArrayList<ContentProviderOperation> emailOperation = new ArrayList<ContentProviderOperation>();
				ContentProviderOperation emailCpo;
				List<String> email_ids = prepareEmails(cursor);
				for(int j = 0;j<email_ids.size();j++){
					deleteEmails(emailOperation,email_ids.get(j));
				}
				for(int i=0;i<size;i++){
					JSONObject email = emails.optJSONObject(i);
					Iterator<String> keys = email.keys();
					String next = keys.next();
					values.put(ContactsContract.CommonDataKinds.Email.TYPE, getEmailType(next));
					values.put(ContactsContract.CommonDataKinds.Email.LABEL, next);
					values.put(ContactsContract.CommonDataKinds.Email.DATA, emails.optJSONObject(i).optString(next));
					emailCpo = createaOperation(values, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,mRawContactId);
					emailOperation.add(emailCpo);
				}
				return emailOperation;
			}
			
		}
		return null;
	}
	/**
	 * 获取Email类型
	 * */
	private String getEmailType(String type){
		String value = String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
		switch (type) {
		case "家庭":
			value = String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_HOME);
			break;
		case "工作":
			value = String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			break;
		case "个人":
			value = String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);
			break;
		case "其他":
			value = String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
			break;
		default:
			break;
		}
		return value;
	}
	
	/**
	 * 对传入的address进行修改
	 * */
	private List<ContentProviderOperation> address(UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		JSONArray addresses = uzModuleContext.optJSONArray("address");
		if(addresses!=null){
			ContentValues values = new ContentValues();
			int size = addresses.length();
			if(size >0){
				ArrayList<ContentProviderOperation> addressOperation = new ArrayList<ContentProviderOperation>();
				ContentProviderOperation addressCpo;
				List<String> addressIds = prepareAddress(cursor);
				for(int j = 0;j<addressIds.size();j++){
					deleteDatas(addressOperation,addressIds.get(j),ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				}
				for(int i=0;i<size;i++){
					JSONObject address = addresses.optJSONObject(i);
					// Each address gets its own values; createAddressValues gives null for an
					// entry with no key, and createaOperation cannot take a null.
					values = createAddressValues(address);
					addressCpo = createaOperation(values, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,mRawContactId);
					addressOperation.add(addressCpo);
				}
				return addressOperation;
			}
			
		}
		return null;
	}
	/**
	 * 对传入的address进行添加
	 * */
	private void addAddressValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		 List<ContentProviderOperation> addresses = address(uzModuleContext,cursor,id,resolver);
		 if(null != addresses){
			 for(ContentProviderOperation address : addresses){
				 operationList.add(address);
			 }
		 }
	}
	
	/**创建addressValues
	 * 
	 * */
	private ContentValues createAddressValues(JSONObject address){
		ContentValues values = new ContentValues();
		if(address!=null){
			if(address.keys().hasNext()){
				String type = address.keys().next();
				JSONObject addressDetail = address.optJSONObject(type);
				values.put(StructuredPostal.TYPE, getAddressType(type));
				if(!addressDetail.isNull("Street")){
					values.put(StructuredPostal.STREET, addressDetail.optString("Street"));
				}
				if(!addressDetail.isNull("City")){
					values.put(StructuredPostal.CITY, addressDetail.optString("City"));
				}
				if(!addressDetail.isNull("State")){
					values.put(StructuredPostal.REGION, addressDetail.optString("State"));
				}
				if(!addressDetail.isNull("ZIP")){
					values.put(StructuredPostal.POSTCODE, addressDetail.optString("ZIP"));
				}
				if(!addressDetail.isNull("Country")){
					values.put(StructuredPostal.COUNTRY, addressDetail.optString("Country"));
				}
				return values;
			}
		}
		return null;
	}
	/**
	 * 获得address类型
	 * */
	private String getAddressType(String type){
		String value = String.valueOf(StructuredPostal.TYPE_CUSTOM);
		switch (type) {
		case "家庭":
			value = String.valueOf(StructuredPostal.TYPE_HOME);
			break;
		case "工作":
			value = String.valueOf(StructuredPostal.TYPE_WORK);
			break;
		case "其他":
			value = String.valueOf(StructuredPostal.TYPE_OTHER);
			break;
		default:
			break;
		}
		return value;
	}
	
	
	/**
	 * 添加网址
	 * */
	private void addWebPageValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext,Cursor cursor,String id,ContentResolver resolver){
		 List<ContentProviderOperation> webPages = webpages(uzModuleContext,cursor,id,resolver);
		 if(null != webPages){
			 for(ContentProviderOperation webPage : webPages){
				 operationList.add(webPage);
			 }
		 }
	}
	
	
	/**
	 * 添加公司
	 * */
	private void addOrgValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext, Cursor cursor,String id) {
		// Nothing is written when neither company nor title was sent.
		if(uzModuleContext.isNull("company") && uzModuleContext.isNull("title")){
			return;
		}
		ContentValues values = createOrgValues(uzModuleContext);
		String already = prepare(cursor,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		if(TextUtils.isEmpty(already)){
			ContentProviderOperation cpo = createaOperation(values,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,mRawContactId);
			operationList.add(cpo);
		}else{
			addUpdateOperation(operationList, values, already);
		}
		
	}
	
	/**
	 * TYPE is always TYPE_CUSTOM and no LABEL is put. Company and title are put only when sent, so
	 * an update leaves an unsent one unchanged.
	 */
	private ContentValues createOrgValues (UZModuleContext uzModuleContext){
		ContentValues values = new ContentValues();
		String company = uzModuleContext.optString("company");
		String title = uzModuleContext.optString("title");
		values.put(Organization.TYPE, Organization.TYPE_CUSTOM);
		if(!uzModuleContext.isNull("company")){
			values.put(Organization.COMPANY, company);
		}
		if(!uzModuleContext.isNull("title")){
			values.put(Organization.TITLE, title);
		}
		return values;
	}
	
	/**
	 * 添加note值
	 * */
	private void addNoteValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext,Cursor cursor,String id){
		if(!uzModuleContext.isNull("note")){
			ContentValues noteValues = createNoteValues(uzModuleContext);
			String already = prepare(cursor, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			if(!TextUtils.isEmpty(already)){
				addUpdateOperation(operationList, noteValues, already);
			}else{
				ContentProviderOperation note = createaOperation(noteValues, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,mRawContactId);
				operationList.add(note);
			}
		}
	}
	/**
	 * 添加photo值
	 * */
	private void addPhotoValues(ArrayList<ContentProviderOperation> operationList,UZModuleContext uzModuleContext,Cursor cursor,String id,UZModule uzModule){
		if(!uzModuleContext.isNull("image")){
			String oldPath = uzModuleContext.optString("image");
			String newPath = UZUtility.makeRealPath(oldPath, uzModule.getWidgetInfo());
			Bitmap bitmap = MouleUtil.getBitmap(newPath);
			LogUtil.logi("images="+bitmap);
			if(bitmap !=null){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            // PNG is lossless, so the quality argument 100 does not change the bytes.
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	            byte[] photo =  baos.toByteArray();
	            LogUtil.logi("images="+photo);
	            if(photo!=null){
	    			ContentValues photoValues = new ContentValues();
	    			photoValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
	    			String already = prepare(cursor, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
	    			if(!TextUtils.isEmpty(already)){
	    				addUpdateOperation(operationList, photoValues, already);
	    			}else{
	    				ContentProviderOperation photoCpo = createaOperation(photoValues, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,mRawContactId);
	    				operationList.add(photoCpo);
	    			}
	    		}
			}
		}
		
		
	}

	/**
	 * 创建noteValues
	 * 
	 * */
	private ContentValues createNoteValues(UZModuleContext uzModuleContext){
		ContentValues values = new ContentValues();
		values.put(Note.NOTE, uzModuleContext.optString("note"));
		return values;
	}

	
	/**
	 * 获取cursor的data_id
	 * */
	private String prepare(Cursor cursor,String dataType) {
		int count = cursor.getCount();
		cursor.moveToFirst();
		for(int i=0;i<count;i++){
			String type = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
			if(type.equals(dataType)){
				return String.valueOf(cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContactsEntity.DATA_ID)));
			}
			cursor.moveToNext();
		}
		return null;
	}
	/**
	  * 更新ContentProviderOperation
	  * @param operationList 用户数据汇集
	  * @param values    更新值的汇集
	  * @param dataId 要更新的数据ID
	 */
	private void addUpdateOperation(ArrayList<ContentProviderOperation> operationList,
		   ContentValues values,String dataId) {
		  Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		  builder.withSelection(ContactsContract.Data._ID + "=?",new String[]{dataId});
		  builder.withValues(values);
		  builder.withYieldAllowed(true);
			operationList.add(builder.build());
	 }
	
	/**
	 * 添加并完成数据存储
	 * */
	private ContentProviderOperation createaOperation(ContentValues values,String dataType,String rawContactId){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValue(ContactsContract.Data.MIMETYPE,dataType);
		builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		builder.withValues(values);
		builder.withYieldAllowed(true);
		return builder.build();
	}
	/**
	 * 根据dataid删除emailcontent
	 * */
	private void deleteEmails(List<ContentProviderOperation> operationList,String dataId){
    	ContentProviderOperation cpo = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
    			.withSelection(ContactsContract.Data._ID + "=? and "+ContactsContract.Data.MIMETYPE+"=?", new String[] { dataId ,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
    			.build();
    	operationList.add(cpo);
    
	}
	/**
	 * 根据dataID删除电话中的数据
	 * */
	private void deletePhones(List<ContentProviderOperation> operationList,String dataId){
    	ContentProviderOperation cpo = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
    			.withSelection(ContactsContract.Data._ID + "=? and "+ContactsContract.Data.MIMETYPE+"=?", new String[] { dataId ,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
    			.build();
    	operationList.add(cpo);
	}
	/**
	 * 根据DATAIDS和mimetype删除数据
	 * */
	private void deleteDatas(List<ContentProviderOperation> operationList,String dataId,String mimetype){
    	ContentProviderOperation cpo = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
    			.withSelection(ContactsContract.Data._ID + "=? and "+ContactsContract.Data.MIMETYPE+"=?", new String[] { dataId ,mimetype})
    			.build();
    	operationList.add(cpo);
	}
	/**获取ID
	 * */
	private String getId(ContentResolver resolver,String id){
		Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID + " =?", new String[] { id }, null);
		if (cursor.moveToNext()) {
			String rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
			cursor.close();
			return rawContactId;
		}
		return "-1";
	}
}
