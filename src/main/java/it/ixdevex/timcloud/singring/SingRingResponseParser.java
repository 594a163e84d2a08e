/*
 * SAX handler that turns a lyrics search XML reply into a SingRingResponse. A segment named
 * navigation supplies the paging offsets and the total. Any other segment, or a lyric element,
 * starts a new song, which its field children or direct child elements then fill. The song is
 * appended to the response when that element closes. Character data is buffered between tags and
 * read at each end tag.
 */
package it.ixdevex.timcloud.singring;

import android.text.Html;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SingRingResponseParser extends DefaultHandler {


	private SingRingResponse response;
	/**
	 * Accumulates text because SAX may split one text node across several characters calls; it is
	 * replaced with a fresh buffer after every end tag.
	 */
	private StringBuffer lastString;
	private String lastFieldName;
    private SingRingSong lastSong;
	/**
	 * True from the opening navigation segment to the next closing segment tag, so field values go
	 * to the paging numbers instead of the current song.
	 */
	private boolean isInNavigation;
	
	public SingRingResponseParser() {
		super();
		this.response = new SingRingResponse();
		lastString = new StringBuffer();
		lastFieldName = null;
		lastSong = null;
		isInNavigation = false;
	}
	
	public SingRingResponse getResponse() {
		return response;
	}

   
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes)
    throws SAXException {
    	
		if(localName.equals("segment") && attributes.getValue("name") != null && attributes.getValue("name").equals("navigation")){
			isInNavigation = true;
		}
		else if (localName.equals("segment")) {
			lastSong = new SingRingSong();
		}
		else if (localName.equals("field")) {	
			lastFieldName = attributes.getValue("name");
		}
		else if (localName.equals("lyric")) {
			lastSong = new SingRingSong();
		}
    }
    
	
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
    	String elementValue = lastString.toString().trim();
    	lastString = new StringBuffer();
		if(localName.equals("field")){
			if(isInNavigation){
				if(lastFieldName.equals("to")){
					// Navigation values go through Integer.parseInt, so an empty or non-numeric
					// field throws NumberFormatException out of the parse.
					response.setResponseEndOffset(Integer.parseInt(elementValue));
				}
				else if(lastFieldName.equals("from")){
					response.setResponseStartOffset(Integer.parseInt(elementValue));
				}
				else if(lastFieldName.equals("total")){
					response.setTotalResultsForQuery(Integer.parseInt(elementValue));
				}
			}
			else { //INSIDE LYRICS
				if(lastFieldName.equals("lyric_id")){
					lastSong.setLyricId(elementValue);
				}
				else if(lastFieldName.equals("lyric_title")){
					// Field-form titles and artist names are HTML-decoded, so "&amp;" becomes "&";
					// the direct-element forms further down store the raw trimmed text.
					lastSong.setLyricTitle(Html.fromHtml(elementValue).toString());
				}
				else if(lastFieldName.equals("artist_id")){
					lastSong.setArtistId(elementValue);
				}
				else if(lastFieldName.equals("artist_name")){
					lastSong.setArtistName(Html.fromHtml(elementValue).toString());
				}
				else if(lastFieldName.equals("karaoke_flag")){
					// Any nonzero number means the song has karaoke; 0 means it does not.
					lastSong.setHasKaraoke(Integer.parseInt(elementValue) == 0 ? false : true);
				}
				else if(lastFieldName.equals("text")){
					lastSong.setText(elementValue);
				}	
			}
		}
		else if (localName.equals("segment")) {
			
			if(isInNavigation){
				isInNavigation = false;
			}
			else {
				response.getSongs().add(lastSong);
				lastSong = null;
			}
		}
		else if (localName.equals("lyric_id")) {
			lastSong.setLyricId(elementValue);
		}
		else if (localName.equals("artist_id")) {
			lastSong.setArtistId(elementValue);
		}
		else if (localName.equals("artist_name")) {
			lastSong.setArtistName(elementValue);
		}
		else if (localName.equals("lyric_title")) {
			lastSong.setLyricTitle(elementValue);
		}
		
		else if (localName.equals("lyric")) {		
			response.getSongs().add(lastSong);
			lastSong = null;
		}
    }
    

	
    public void characters(char[] ch, int start, int length)
    throws SAXException {
		lastString.append(ch, start, length);
    }
	
}
