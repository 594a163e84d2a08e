/*
 * Stores upload records for the uploader in an SQLite database with three tables: "uploaded" for
 * finished uploads, "failed" for failed ones and "queued" for pending ones. Callers must call
 * open() or openReadOnly() first, because every query and write uses the database field those
 * calls set; close() releases it. Inserts turn an UploadElem into columns through
 * createUploadContentValues, and the two list readers turn cursor rows back into UploadElem
 * objects with the same column names. Most methods catch every exception, print it and return a
 * default (0, false or an empty list), so callers only see failure through those values.
 * getLastUploadElem also trims "uploaded" to its newest MAX_RECENT rows each time it runs.
 */
package it.ixdevex.timcloud.uploader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

public  class UploadDbAdapter
{
    //SQLite database
    private SQLiteDatabase database;
    /**
     * Helper that opens the database; a new one is created on every open() or openReadOnly() call.
     */
    private UploadDatabaseHelper dbHelper;
    private Context context;
    /**
     * Number of newest "uploaded" rows getLastUploadElem returns; any older rows are deleted
     * during that same read.
     */
    private final static int MAX_RECENT = 15;

    //costruttore
    public UploadDbAdapter(Context context)
    {
        // Only kept here; it is first used when open() or openReadOnly() builds the helper, so
        // constructing the adapter does not touch the database.
        this.context = context;
    }//UploadDbAdapter


    /**
     * Returns this so a caller can chain it, as in new UploadDbAdapter(ctx).open(). If getting the
     * database throws, the error is only printed and database keeps its previous value (null on a
     * first call), so later calls fail inside their own catch blocks and return their defaults.
     */
    public UploadDbAdapter open() {
        try {
            dbHelper = new UploadDatabaseHelper(context);
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        } catch (NullPointerException ePointer) {
            ePointer.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }//catch
        return this;
    }//open

    /**
     * Same as open() but asks the helper for a readable database; the same error handling applies,
     * so isDbOpen() is the way to tell whether it worked.
     */
    public UploadDbAdapter openReadOnly() {
        try {
            dbHelper = new UploadDatabaseHelper(context);
            database = dbHelper.getReadableDatabase();
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        } catch (NullPointerException ePointer) {
            ePointer.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }//catch
        return this;
    }//openReadOnly


    /**
     * Closes only the database, not the helper; calling it before any open() hits a null database,
     * and that NullPointerException is caught and printed.
     */
    public void close() {
        try {
            database.close();
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        } catch (NullPointerException ePointer) {
            ePointer.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }//catch
    }//close

    /**
     * True only after a successful open() or openReadOnly() and before close().
     */
    public boolean isDbOpen() {
        if ((database!=null)&&(database.isOpen()))
            return true;
        else
            return false;
    }//isDbOpen

    //---insert to SQLite the contents of a uploaded file---
    public long insertUploaded(UploadElem uploadElem)
    {
       // Stays 0 if the insert throws; otherwise it holds what SQLiteDatabase.insert returns,
       // which is the new row id, or -1 when the row is rejected.
       long res=0;
       // This call sits outside the try, so a null uploadElem throws a NullPointerException to the
       // caller rather than returning 0.
       ContentValues initialValues = createUploadContentValues(uploadElem);
       try {
           //Insert it into the database.
           res= database.insert("uploaded", null, initialValues);
           Utils.log("uploaderDbAdapter insertUploaded() ok");
       } catch (SQLiteException sqlEx) {
           sqlEx.printStackTrace();
       } catch (NullPointerException ePointer) {
           ePointer.printStackTrace();
       } catch (Exception e) {
           e.printStackTrace();
       }//catch
       return res;
    }//insertUploaded

    //---insert to SQLite the contents of a failed file---
    public boolean insertFailed(UploadElem uploadElem)
    {
        // The returned value comes from deleteFailed, not from the insert: true means an older
        // failed row with the same id and type was removed first, and false covers both a
        // first-time insert and an error.
        boolean res=false;
        try {
            // Deleting before inserting keeps at most one "failed" row for each id and type pair,
            // so retrying the same upload replaces its record instead of adding another.
            res=deleteFailed(uploadElem); //se presente un elemento con questo id e tipo, lo cancello prima di inserire il nuovo
            ContentValues initialValues = createUploadContentValues(uploadElem);

            //Insert it into the database.
            database.insert("failed", null, initialValues);
            Utils.log("uploaderDbAdapter insertFailed() ok");
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        } catch (NullPointerException ePointer) {
            ePointer.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }//catch
        return res;
    }//insertFailed

    //---insert to SQLite the contents of a queued file---
    public long insertQueued(UploadElem uploadElem)
    {
        long res=0;
        // Queued rows hold only id and path; isPresentQueued and deleteQueued both look rows up by
        // path.
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", uploadElem.getId());
        initialValues.put("path", uploadElem.getPath());

        try {
            //Insert it into the database.
            res= database.insert("queued", null, initialValues);
            Utils.log("uploaderDbAdapter insertQueued() ok res: " + res);

            Cursor c = null;
            boolean exists = false;
            try
            {
                c = database.query("queued", new String[]{"path"},null,null,null,null,null);
                if (c != null)
                    exists = true;
            }
            catch (Exception e)
            {
                Utils.log("uploaderDbAdapter getAllFailedElem() exception");
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if(exists)
                        c.close();
                }
                catch(Exception ex){}
            }

        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        } catch (NullPointerException ePointer) {
            ePointer.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }//catch
        return res;
    }//insertQueued



    /**
     * Column keys here must match the names the two list readers pass to getColumnIndex.
     * Boolean-like fields are written through their Integer getters and read back with getInt, so
     * adding a field means changing this map, both readers and the table schema together.
     */
    private ContentValues createUploadContentValues(UploadElem uploadElem) {
        ContentValues values = new ContentValues();
        values.put("id",uploadElem.getId());
        values.put("title",uploadElem.getTitle());
        values.put("path",uploadElem.getPath());
        values.put("description",uploadElem.getDescription());
        values.put("type",uploadElem.getType());
        values.put("idDestFolder", uploadElem.getIdDestFolder());
        values.put("destfolder", uploadElem.getDestFolder());
        values.put("status", uploadElem.getStatus());
        values.put("percentUpload", uploadElem.getPercentUpload());
        values.put("percentUploadString", uploadElem.getPercentUploadString());
        values.put("kbUploaded",uploadElem.getKbUploaded());
        values.put("filesize",uploadElem.getFileSize());
        values.put("visibility",uploadElem.getVisibilityInteger());
        values.put("isInternalStored", uploadElem.getIsInternalStorageInteger());
        values.put("idCover",uploadElem.getIdCover());
        values.put("uploadConnType", uploadElem.getUploadConnType());
        values.put("lastStatusUpdate", uploadElem.getLastStatusUpdate());
        values.put("publishSocial", uploadElem.getPublishSocialInteger());
        values.put("publishFb", uploadElem.getPublishFbInteger());
        values.put("publishTw",uploadElem.getPublishTwInteger());
        values.put("uploadProg",uploadElem.getUploadProg());
        values.put("uploadType",uploadElem.getUploadType());
        return values;
    }//createUploadContentValues




    //delete a uploaded element
    public boolean deleteUploaded(int rowId) {
        boolean res=false;
        int ret=0;
        try
        {
            // Matches the SQLite row id column, not the "id" field stored from UploadElem;
            // getLastUploadElem passes the _ID value it reads from each row it trims.
            ret=database.delete("uploaded", "_ID=?", new String[]{Integer.toString(rowId)});
            Utils.log("uploaderDbAdapter deleteUploaded() delete ok");
            // ret is the number of rows removed, so false means no row had that _ID, or the delete
            // threw.
            if(ret>0)
                res=true;
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        } catch (NullPointerException ePointer) {
            ePointer.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }//catch
        return res;
    }//deleteUploaded

    //delete all uploaded elements
    public boolean deleteAllUploaded()
    {
        boolean res=false;
        int ret=0;
        try
        {
            // A null where clause removes every row in "uploaded".
            ret=database.delete("uploaded", null, null);
            Utils.log("uploaderDbAdapter deleteAllUploaded() delete ok");
            if(ret>0)
                res=true;
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        } catch (NullPointerException ePointer) {
            ePointer.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }//catch
        return res;
    }//deleteAllUploaded


    //delete a failed element
    public boolean deleteFailed(UploadElem uploadElem) {
        boolean res=false;
        int ret=0;
        String idMedia=uploadElem.getId();
        String type=uploadElem.getType();
        try
        {
            // Rows match on both id and type, so failed records with the same id but a different
            // type stay. Null bind values make the delete throw; that exception is caught here and
            // reported as false, so insertFailed still goes on to insert.
            ret=database.delete("failed", "id=? AND type=?", new String[]{idMedia,type});
            Utils.log("uploaderDbAdapter deleteFailed() delete ok");
            if(ret>0)
                res=true;
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        } catch (NullPointerException ePointer) {
            ePointer.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }//catch
        return res;
    }//deleteFailed


    //delete a queued element
    public boolean deleteQueued(UploadElem uploadElem)
    {
        boolean res=false;
        int ret=0;
        String path=uploadElem.getPath();
        try
        {
            // Matches on path only, so every queued row with that path is removed at once.
            ret=database.delete("queued", "path=? ", new String[]{path});
            Utils.log("uploaderDbAdapter deleteQueued() delete ok");
            if(ret>0)
                res=true;
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        } catch (NullPointerException ePointer) {
            ePointer.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }//catch
        return res;
    }//deleteQueued


    //delete all queued elements
    public boolean deleteAllQueued()
    {
        boolean res=false;
        int ret=0;
        try
        {
            ret=database.delete("queued", null, null);
            Utils.log("uploaderDbAdapter deleteAllQueued() delete ok");
            if(ret>0)
                res=true;
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        } catch (NullPointerException ePointer) {
            ePointer.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }//catch
        return res;
    }//deleteAllQueued




    /**
     * Looks in an "images" table by IMAGE_ID, a table none of the other methods here read or
     * write. Any exception sets the result to true, so an error counts as "present".
     */
    public boolean isPresentImage(int rowId)
    {
        boolean returnValue=false;
        Cursor cursor=null;
        try
        {
            cursor = database.query("images", new String[]{"IMAGE_ID"}, "IMAGE_ID=?", new String[]{Integer.toString(rowId)}, null, null, null);
            if ((cursor != null)&&(cursor.getCount()>0))
                returnValue=true;
        }
        catch(Exception ex)
        {
            Utils.log("is present exception");
            ex.printStackTrace();
            returnValue=true;
        }
        finally
        {
            try
            {
                if(cursor!=null)
                    cursor.close();
            }
            catch(Exception ex)
            {
            }

        }
        return returnValue;
    }//isPresentImage


    /**
     * Checks the "queued" table by path only; on an exception ret stays false, so an error counts
     * as "not queued".
     */
    public boolean isPresentQueued(UploadElem uploadElem)
    {
        boolean ret=false;
        Cursor cursor=null;
        String path=uploadElem.getPath();
        try
        {
            cursor = database.query("queued", new String[]{"path"}, "path=?", new String[]{path}, null, null, null);
           // A successful query returns a cursor, so getCount is called directly; if the query
           // itself throws, the catch below handles it and cursor stays null.
           if (cursor.getCount()>0)
                ret=true;
            else
                ret=false;
        }
        catch(Exception ex)
        {
            Utils.log("uploaderDbAdapter isPresentQueued exception");
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(cursor!=null)
                    cursor.close();
            }
            catch(Exception ex)
            {
            }

        }
        Utils.log("uploaderDbAdapter isPresentQueued ret:"+ret);
        return ret;
    }//isPresentQueued




    /**
     * Same check as isPresentQueued but against "failed"; as there, a query error yields false.
     */
    public boolean isPresentFailed(UploadElem uploadElem)
    {
        boolean ret=false;
        Cursor cursor=null;
        String path=uploadElem.getPath();
        try
        {
            cursor = database.query("failed", new String[]{"path"}, "path=?", new String[]{path}, null, null, null);
            if (cursor.getCount()>0)
                ret=true;
            else
                ret=false;
        }
        catch(Exception ex)
        {
            Utils.log("uploaderDbAdapter isPresentFailed exception");
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(cursor!=null)
                    cursor.close();
            }
            catch(Exception ex)
            {
            }

        }
        Utils.log("uploaderDbAdapter isPresentFailed ret:"+ret);
        return ret;
    }//isPresentFailed




    //recupera gli ultimi MAX_RECENT elementi caricati(ordinati)
    public  ArrayList<UploadElem> getLastUploadElem()
    {
        ArrayList<UploadElem> elemList=new ArrayList<UploadElem>();
        Cursor cursor=null;

        try
        {
            // All columns are read newest first by descending _ID, so the first MAX_RECENT
            // positions are the most recent uploads. For example, with 20 rows whose _ID is 1 to
            // 20, positions 0 to 14 hold _ID 20 down to 6 and are returned, and positions 15 to 19
            // hold _ID 5 down to 1 and are deleted.
            cursor = database.query("uploaded", null, null,null,null,null, "_ID DESC");
            for (int i=0; i<cursor.getCount(); i++)
            {
                cursor.moveToPosition(i);
                // Rows within the limit are turned into objects; every later row falls to the else
                // branch and is removed, so reading the list also caps the table.
                if(i<MAX_RECENT)
                {
                    UploadElem elem=new UploadElem();
                    elem.setId(cursor.getString(cursor.getColumnIndex("id")));
                    elem.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    elem.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    elem.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    elem.setType(cursor.getString(cursor.getColumnIndex("type")));
                    elem.setIdDestFolder(cursor.getString(cursor.getColumnIndex("idDestFolder")));
                    elem.setDestFolder(cursor.getString(cursor.getColumnIndex("destfolder")));
                    elem.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    // Numeric fields are read with getInt or getLong to match the Integer and long
                    // getters used when the row was written.
                    elem.setPercentUpload(cursor.getInt(cursor.getColumnIndex("percentUpload")));
                    elem.setPercentUploadString(cursor.getString(cursor.getColumnIndex("percentUploadString")));
                    elem.setKbUploaded(cursor.getString(cursor.getColumnIndex("kbUploaded")));
                    elem.setFileSize(cursor.getLong(cursor.getColumnIndex("filesize")));
                    elem.setVisibilityInteger(cursor.getInt(cursor.getColumnIndex("visibility")));
                    elem.setIsInternalStorageInteger(cursor.getInt(cursor.getColumnIndex("isInternalStored")));
                    elem.setIdCover(cursor.getString(cursor.getColumnIndex("idCover")));
                    elem.setUploadConnType(cursor.getString(cursor.getColumnIndex("uploadConnType")));
                    elem.setLastStatusUpdate(cursor.getString(cursor.getColumnIndex("lastStatusUpdate")));
                    elem.setPublishSocialInteger(cursor.getInt(cursor.getColumnIndex("publishSocial")));
                    elem.setPublishFbInteger(cursor.getInt(cursor.getColumnIndex("publishFb")));
                    elem.setPublishTwInteger(cursor.getInt(cursor.getColumnIndex("publishTw")));
                    elem.setUploadProg(cursor.getInt(cursor.getColumnIndex("uploadProg")));
                    elem.setUploadType(cursor.getInt(cursor.getColumnIndex("uploadType")));
                    elemList.add(elem);
                }
                else
                {
                    //cancello i non piu necessari
                    int idTodeLete=cursor.getInt(cursor.getColumnIndex("_ID"));
                    // The delete runs through the same database while this cursor is still open,
                    // so pruning only works on a writable database; a failed delete just returns
                    // false inside deleteUploaded and the loop goes on.
                    deleteUploaded(idTodeLete);
                }//else
            }//for
        }
        catch(Exception ex)
        {
            Utils.log("uploaderDbAdapter getLastUploadElem exception");
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(cursor!=null)
                    cursor.close();
            }
            catch(Exception ex){}

        }
        Utils.log("uploaderDbAdapter getLastUploadElem get tot elem:"+elemList.size());
        return elemList;
    }//getLastUploadElem



    //recupera tutti gli elementi failed(ordinati)
    public  ArrayList<UploadElem> getAllFailedElem()
    {
        ArrayList<UploadElem> elemList=new ArrayList<UploadElem>();
        Cursor cursor=null;

        try
        {
            // Unlike getLastUploadElem, this has no limit and deletes nothing; it returns every
            // failed row newest first.
            cursor = database.query("failed", null,null, null, null, null,"_ID DESC");
            for (int i=0; i<cursor.getCount(); i++){
                cursor.moveToPosition(i);
                // Each row is mapped with the same column names and getter types as in
                // getLastUploadElem, so both readers must change together.
                UploadElem elem=new UploadElem();
                elem.setId(cursor.getString(cursor.getColumnIndex("id")));
                elem.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                elem.setPath(cursor.getString(cursor.getColumnIndex("path")));
                elem.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                elem.setType(cursor.getString(cursor.getColumnIndex("type")));
                elem.setIdDestFolder(cursor.getString(cursor.getColumnIndex("idDestFolder")));
                elem.setDestFolder(cursor.getString(cursor.getColumnIndex("destfolder")));
                elem.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                elem.setPercentUpload(cursor.getInt(cursor.getColumnIndex("percentUpload")));
                elem.setPercentUploadString(cursor.getString(cursor.getColumnIndex("percentUploadString")));
                elem.setKbUploaded(cursor.getString(cursor.getColumnIndex("kbUploaded")));
                elem.setFileSize(cursor.getLong(cursor.getColumnIndex("filesize")));
                elem.setVisibilityInteger(cursor.getInt(cursor.getColumnIndex("visibility")));
                elem.setIsInternalStorageInteger(cursor.getInt(cursor.getColumnIndex("isInternalStored")));
                elem.setIdCover(cursor.getString(cursor.getColumnIndex("idCover")));
                elem.setUploadConnType(cursor.getString(cursor.getColumnIndex("uploadConnType")));
                elem.setLastStatusUpdate(cursor.getString(cursor.getColumnIndex("lastStatusUpdate")));
                elem.setPublishSocialInteger(cursor.getInt(cursor.getColumnIndex("publishSocial")));
                elem.setPublishFbInteger(cursor.getInt(cursor.getColumnIndex("publishFb")));
                elem.setPublishTwInteger(cursor.getInt(cursor.getColumnIndex("publishTw")));
                elem.setUploadProg(cursor.getInt(cursor.getColumnIndex("uploadProg")));
                elem.setUploadType(cursor.getInt(cursor.getColumnIndex("uploadType")));
                elemList.add(elem);
            }//for
        }
        catch (Exception e)
        {
            Utils.log("uploaderDbAdapter getAllFailedElem() exception");
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(cursor!=null)
                    cursor.close();
            }
            catch(Exception ex){}

        }
        Utils.log("uploaderDbAdapter getAllFailedElem() get tot failed elem:"+elemList.size());
        return elemList;
    }//getAllFailedElem



    //svuota la tabella indicata
    public void eraseTable(String tableName)
    {
       try
        {
            // The name is joined straight into the SQL text, so it must be one of this class's
            // fixed table names, as eraseAllTables passes; rows go but the table stays.
            database.execSQL("delete from "+ tableName + ";");
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }//catch
    }//eraseTable

    /**
     * Empties the three upload tables one after another; the "images" table checked by
     * isPresentImage is not cleared, and an error on one table is printed without stopping the
     * next.
     */
    public void eraseAllTables()
    {
       eraseTable("uploaded");
       eraseTable("failed");
       eraseTable("queued");
    }//eraseAllTables

}//UploadDbAdapter
