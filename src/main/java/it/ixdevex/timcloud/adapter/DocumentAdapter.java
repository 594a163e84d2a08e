/*
 * Shows one row per FileElem, with a file name, a type icon, a private marker and a favourite
 * marker. Links that are not absolute get the content base URL and the download token prepended,
 * so that MimeTypeMap can pull an extension from them. That extension is appended to the title,
 * and the MIME type it maps to picks the icon, with extension prefixes as a second check and a
 * generic file icon as the default.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.util.Utils;

import java.util.List;

public class DocumentAdapter extends BaseAdapter {
	
	private List<FileElem> data;
	private Context mContext;
	
	public DocumentAdapter(Context c, List<FileElem> data){
		this.data=data;
		this.mContext=c;
	}


	public int getCount() {
		// A null list counts as empty.
		return data!=null?data.size():0;
	}


	public Object getItem(int position) {
		return data!=null?data.get(position):null;	
	}


	public long getItemId(int position) {
		return position;
	}


	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.doc_single_line, null);
		}
		FileElem curr = data.get(position);

		ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
		ImageView love = (ImageView) v.findViewById(R.id.imageView2);
		ImageView privacy = (ImageView) v.findViewById(R.id.privacyIV);
		TextView title = (TextView) v.findViewById(R.id.textView1);
		
		String url = curr.getLink();
		
		if(!url.startsWith("http://"))
			try {
				url = Utils.getContentBaseUrl()+DownloadManager.getToken()+url;
			} catch (AuthenticationException e) {
				Utils.logError("Errore durante il reperimento del token, per modificare la url",e);
			}
		 
		// getFileExtensionFromUrl gives an empty string when it finds no extension, which is why
		// the length check below is needed.
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

		String name = curr.getTitle();
		if(ext != null && ext.trim().length() > 0)
			name += "."+ext;
		
		title.setText(name);

		// MIME substrings are tested before the extension prefixes. For "docx", a MIME type is
		// found, none of the substrings match, and startsWith("doc") picks the doc icon. An
		// extension with no known MIME type keeps the generic file icon.
		int resource_id = R.drawable.file;
		if (type!=null) {
			
			if (type.contains("image"))
				resource_id = R.drawable.immagine;
			else if(type.contains("video"))
				resource_id = R.drawable.video;
			else if(type.contains("audio"))
				resource_id = R.drawable.audio;
			else if(type.contains("html"))
				resource_id = R.drawable.html;
			else if(type.contains("pdf"))
				resource_id = R.drawable.pdf;
			else if(ext != null) {
				if(ext.startsWith("doc"))
					resource_id = R.drawable.doc;
				else if(ext.startsWith("xls"))
					resource_id = R.drawable.xls;
				else if(ext.startsWith("ppt"))
					resource_id = R.drawable.ppt;
				else if(ext.equalsIgnoreCase("zip"))
					resource_id = R.drawable.zip;
				else if(ext.equalsIgnoreCase("rar"))
					resource_id = R.drawable.rar;
				else if(ext.equalsIgnoreCase("apk"))
					resource_id = R.drawable.apk;
			}
			
		} 
		iv.setImageResource(resource_id);

		// A visibility of "P", in any case, shows the privacy icon. INVISIBLE keeps the icon's
		// space in the row. Both branches set visibility because rows are recycled.
		if(curr.getVisibility() != null && curr.getVisibility().equalsIgnoreCase("P"))
			privacy.setVisibility(View.VISIBLE);
		else
			privacy.setVisibility(View.INVISIBLE);
		
		
		if (curr.isLoved())
			love.setVisibility(View.VISIBLE);
		else
			love.setVisibility(View.INVISIBLE);
		

		return v;
	}
}
