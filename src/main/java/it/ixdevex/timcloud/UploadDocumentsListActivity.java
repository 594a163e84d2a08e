/*
 * Lets the user browse the device file tree from the root, tick individual files or whole folders,
 * and return the ticked files to the calling activity as upload entries. getDirList reads one
 * directory, puts folders before files, and posts the rows to initListHandler, which swaps them
 * into dirListItem and refreshes the list. The tapped header row and the back key both call
 * getDirList on parentFolderPath to go up a level. The state shared by all of this is
 * documentsSelected, keyed by file path. Checkbox clicks and getRecourseDirFile fill it,
 * getDirList reads it to restore ticks, and the select button turns it into the result.
 */
package it.ixdevex.timcloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.ixdevex.timcloud.uploader.UploadElem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UploadDocumentsListActivity extends ManagedActivity
{
    /**
     * Browsing starts at the filesystem root; File reports a null parent for it, which marks the
     * top level everywhere below.
     */
    private static final String DIR_INIT = "/";
    private ListView documentList;
    /**
     * Rows of the directory now shown, folders first. The adapter reads this list in place, so it
     * is cleared and refilled rather than replaced.
     */
    private ArrayList<it.ixdevex.timcloud.UploadDocumentsListActivity.DocumentsItem> dirListItem = new ArrayList<DocumentsItem>();
    /**
     * Parent of the directory now shown, or null at the root. The header row, back key and handler
     * all branch on it.
     */
    private String parentFolderPath = null;
    private ListDocumentAdapter documentAdapter;
    /**
     * Selection keyed by absolute path, so ticking a file twice, or again through a folder, leaves
     * one entry. It outlives directory changes, unlike dirListItem.
     */
    private HashMap<String, UploadElem> documentsSelected = new HashMap<String, UploadElem>();
    private TextView textViewTotSelected;
    private View headerParentPath;
    /**
     * Sum of the selected sizes, computed only when the select button is pressed.
     */
    private long totSelectedSize = 0;
    private ProgressDialog pd;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upload_documents_list);
        
        textViewTotSelected = (TextView) this.findViewById(R.id.tot_selected);
        textViewTotSelected.setText(getString(R.string.uploadmulti_documents_num_selected, 0));
        
        documentList = (ListView) findViewById(R.id.upload_documetslist);
        
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header reuses the item layout as an "up one level" row; its checkbox is hidden
        // because a parent folder cannot be selected.
        headerParentPath = inflater.inflate(R.layout.upload_documents_item, null);
        CheckBox checkbox = (CheckBox) headerParentPath.findViewById(R.id.docCheckbox);
        checkbox.setVisibility(View.INVISIBLE);
        
        // Added before setAdapter, so the adapter's positions exclude the header and index
        // dirListItem directly.
        documentList.addHeaderView(headerParentPath);
        
        headerParentPath.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // At the root there is no parent folder to go up to
                if (parentFolderPath != null)
                {
                    // Appending "/" can give a path such as "//" when the parent is the root;
                    // java.io.File normalizes that back to "/".
                    getDirList(parentFolderPath + "/");
                }
            }
        });
        documentAdapter = new ListDocumentAdapter(this);
        documentList.setAdapter(documentAdapter);
        
        Button selectBtn = (Button) this.findViewById(R.id.document_selection);
        selectBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ArrayList<UploadElem> list = new ArrayList<UploadElem>();
                // Builds the result from the map's values; their order follows HashMap iteration,
                // not the on-screen order.
                for (Iterator<?> it = documentsSelected.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) it.next();
                    UploadElem elem = (UploadElem) mapEntry.getValue();
                    totSelectedSize = totSelectedSize + elem.getFileSize();
                    list.add(elem);
                }
                // With nothing ticked the activity stays open and only shows a toast.
                if (list.size() == 0)
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploadmulti_no_select), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Intent intent = new Intent();
                    intent.putExtra("returnSelectElem", list);
                    // Besides the list, the caller gets the byte total so it need not sum it
                    // again.
                    intent.putExtra("totSize", totSelectedSize);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        
        getDirList(DIR_INIT);
    }
    
      
    /**
     * Lists dirPath and hands the rows to initListHandler. If the directory is unreadable or
     * empty, listFiles gives null or an empty array, and the screen shows an empty list.
     */
    private void getDirList(String dirPath)
    {
        ArrayList<DocumentsItem> dirList = new ArrayList<DocumentsItem>();
        ArrayList<DocumentsItem> fileList = new ArrayList<DocumentsItem>();
        ArrayList<DocumentsItem> retlist = new ArrayList<DocumentsItem>();
        
        File f = new File(dirPath);
        
        // Set before the rows are shown, so the handler already sees the new level when it decides
        // whether the header is visible.
        parentFolderPath = f.getParent();
                
        File[] files = f.listFiles();
        
        if (files != null && files.length > 0)
        {
            // File's natural order compares paths, so each group is alphabetical; the two groups
            // are joined later with folders first.
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++)
            {
                DocumentsItem doc = new DocumentsItem();
                // File.hashCode serves as the row id; it also becomes the UploadElem id when a
                // file is ticked directly.
                doc.setId(files[i].hashCode());
                doc.setName(files[i].getName());
                doc.setPath(files[i].getPath());
                doc.setParent(files[i].getParent());
                doc.setIsReadable(files[i].canRead());
                doc.setFileSize(files[i].length());
                
                if (files[i].isDirectory())
                {
                    doc.setIsDirectory(true);
                    dirList.add(doc);
                }
                else
                {
                    // Restores the tick on files selected earlier, since ticks live in
                    // documentsSelected and not in the rebuilt items.
                    if (documentsSelected.containsKey(files[i].getPath()))
                    {
                        doc.setIsChecked(true);
                    }
                    doc.setIsDirectory(false);
                    fileList.add(doc);
                }
            }
            retlist.addAll(dirList);
            retlist.addAll(fileList);
        }
        
        Message rspMsg = new Message();
        // arg1 = 1 is the only value initListHandler acts on; arg2 carries the row count and is
        // not read there.
        rspMsg.arg1 = 1;
        rspMsg.arg2 = retlist.size();
        rspMsg.obj = retlist;
        
        // Called on the UI thread, so the list is refreshed on a later pass of the main looper,
        // not inside this call.
        initListHandler.sendMessage(rspMsg);
    }
    
    Handler initListHandler = new Handler()
    {
        public void handleMessage(Message rspMsg)
        {
            int bFile = rspMsg.arg1;
            if (bFile == 1)
            {
                // Empties the list in place, keeping the adapter's reference valid before the new
                // rows are copied in.
                dirListItem.removeAll(dirListItem);
                dirListItem.addAll((ArrayList<DocumentsItem>) rspMsg.obj);
                
                // At the root the header's first child is hidden, since there is no level to go up
                // to.
                if (parentFolderPath == null)
                {
                    ViewGroup container = (ViewGroup) headerParentPath;
                    container.getChildAt(0).setVisibility(View.GONE);
                }
                else
                {
                    ViewGroup container = (ViewGroup) headerParentPath;
                    container.getChildAt(0).setVisibility(View.VISIBLE);
                }
                
                documentAdapter.notifyDataSetChanged();
                documentList.invalidateViews();
                // Scrolls back to the top after each directory change.
                documentList.setSelection(0);
            }
        }
    };
    
    @Override
    public void onBackPressed()
    {
        // Back climbs one level at a time and only finishes the activity at the root; nothing is
        // returned to the caller then.
        if (parentFolderPath == null)
        {
            finish();
        }
        else
        {
            getDirList(parentFolderPath + "/");
        }
    }
    
    /**
     * Row model for one file or folder. Selection is copied into it from documentsSelected each
     * time a directory is listed.
     */
    public class DocumentsItem
    {
        private int id;
        private String name;
        private String path;
        private String parent;
        private long filesize = 0;
        private boolean readable = false;
        private boolean checked = false;
        private boolean isDirectory = false;
        private boolean collapsed = false;
        private boolean internalStorage;
        
        public void setId(int id)
        {
            this.id = id;
        }
        
        public int getId()
        {
            return id;
        }
        
        public void setName(String name)
        {
            this.name = name;
        }
        
        public String getName()
        {
            return name;
        }
        
        public void setPath(String path)
        {
            this.path = path;
        }
        
        public String getPath()
        {
            return path;
        }
        
        public void setParent(String path)
        {
            this.parent = path;
        }
        
        public String getParent()
        {
            return parent;
        }
        
        public void setFileSize(long filesize)
        {
            this.filesize = filesize;
        }
        
        public long getFileSize()
        {
            return filesize;
        }
        
        public void setIsReadable(boolean readable)
        {
            this.readable = readable;
        }
        
        public boolean getIsReadable()
        {
            return readable;
        }
        
        public void setIsChecked(boolean checked)
        {
            this.checked = checked;
        }
        
        public boolean getIsChecked()
        {
            return checked;
        }
        
        public void setIsDirectory(boolean isDirectory)
        {
            this.isDirectory = isDirectory;
        }
        
        public boolean getIsDirectory()
        {
            return isDirectory;
        }
        
        public void setIsCollapsed(boolean collapsed)
        {
            this.collapsed = collapsed;
        }
        
        public boolean getIsCollapsed()
        {
            return collapsed;
        }
        
        public void setInternalStorage(boolean internalStorage)
        {
            this.internalStorage = internalStorage;
        }
        
        public boolean getInternalStorage()
        {
            return internalStorage;
        }
    }

    /**
     * Renders dirListItem. Each row's position is stored as the view id of its checkbox and row
     * layout, so the click listeners can find their DocumentsItem again.
     */
    public class ListDocumentAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater mInflater;
        
        public ListDocumentAdapter(Context c)
        {
            context = c;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public int getCount()
        {
            return dirListItem.size();
        }
        
        public Object getItem(int position)
        {
            // Returns the position itself; the rows read their data straight from dirListItem
            // instead.
            return position;
        }
        
        public long getItemId(int position)
        {
            return position;
        }
        
        /**
         * Caches the child views of a recycled row so getView skips findViewById after the first
         * inflation.
         */
        class ViewHolder
        {
            TextView file_name;
            CheckBox checkbox;
            LinearLayout filerow;
            ImageView img_icon;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.upload_documents_item, null);
                holder.file_name = (TextView) convertView.findViewById(R.id.file_name);
                holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.docCheckbox);
                holder.filerow = (LinearLayout) convertView.findViewById(R.id.filerow);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            final DocumentsItem obj = dirListItem.get(position);
            holder.file_name.setText(obj.getName());

            // The icon marks folders only; files show none.
            holder.img_icon.setVisibility(obj.getIsDirectory() ? View.VISIBLE : View.GONE);

            // INVISIBLE rather than GONE keeps the space, so folder names line up with file names.
            holder.checkbox.setVisibility(obj.getIsDirectory() ? View.INVISIBLE : View.VISIBLE);
            // The id is rewritten on every bind, because recycled views move between positions.
            holder.checkbox.setId(position);

            holder.checkbox.setChecked(obj.getIsChecked());
            // A new listener is set on every bind, so it always acts on the row the view now
            // shows.
            holder.checkbox.setOnClickListener(new CheckBox.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    
                    CheckBox cb = (CheckBox) v;
                    int id = cb.getId();
                    // Reads the row back from the id set at bind time; the item gets the new tick
                    // state before the selection is updated.
                    DocumentsItem item = dirListItem.get(id);
                    item.setIsChecked(cb.isChecked());

                    if (item.getIsDirectory())
                    {
                        // For a folder, every file beneath it is added or removed recursively. The
                        // folder itself never enters documentsSelected.
                        getRecourseDirFile(item.getPath() + "/", cb.isChecked());
                    }
                    else
                    {
                        if (cb.isChecked())
                        {
                            
                            UploadElem elem = new UploadElem();
                            elem.setId(Integer.toString(item.getId()));
                            elem.setPath(item.getPath());
                            elem.setPercentUpload(0);
                            elem.setTitle(item.getName());
                            elem.setFileSize(item.getFileSize());
                            elem.setType("3");
                            // Keyed by path, the same key getDirList checks when it restores
                            // ticks.
                            documentsSelected.put(item.getPath(), elem);
                        }
                        else
                        {
                            documentsSelected.remove(item.getPath());
                        }
                    }
                    // Shows the number of selected files, not bytes.
                    textViewTotSelected.setText(getString(R.string.uploadmulti_documents_num_selected, documentsSelected.size()));

                    // Redraws so ticks match the map, which matters after a folder tick changes
                    // rows beyond the one clicked.
                    documentAdapter.notifyDataSetChanged();
                    documentList.invalidateViews();
                }
            });

            holder.filerow.setId(position);
            holder.filerow.setOnClickListener(new LinearLayout.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LinearLayout ll = (LinearLayout) v;
                    // Taps on file rows do nothing; only folder rows navigate.
                    DocumentsItem item = dirListItem.get(ll.getId());
                    if (item.getIsDirectory())
                    {
                        // canRead was captured when the parent was listed, so a folder that has
                        // since become unreadable still opens and just shows an empty list.
                        if (item.getIsReadable())
                        {
                            getDirList(item.getPath() + "/");
                        }
                        else
                        {
                            Toast.makeText(context, "Cartella non in lettura", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            return convertView;
        }
    }
    
    
    // Recursively adds (or removes) every file below dirPath to the selection
    private void getRecourseDirFile(String dirPath, boolean checked)
    {
        
        File f = new File(dirPath);
        
        // listFiles returns null for unreadable folders, so their files are skipped silently. Each
        // nested folder recurses with a "/" appended.
        File[] files = f.listFiles();
        
        if (files != null && files.length > 0)
        {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++)
            {
                
                if (files[i].isDirectory())
                {
                    getRecourseDirFile(files[i].getPath() + "/", checked);
                }
                else
                {
                    if (checked)
                    {
                        // Unlike a direct tick, no id is set here; only path, title, size, type
                        // and progress are filled.
                        UploadElem uploadElem = new UploadElem();
                        uploadElem.setPath(files[i].getPath());
                        uploadElem.setPercentUpload(0);
                        uploadElem.setTitle(files[i].getName());
                        uploadElem.setFileSize(files[i].length());
                        uploadElem.setType("3");
                        documentsSelected.put(files[i].getPath(), uploadElem);
                    }
                    else
                    {
                        // Removing a path that was never selected leaves the map unchanged.
                        documentsSelected.remove(files[i].getPath());
                    }
                }
            }
        }
    }
}
