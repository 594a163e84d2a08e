/*
 * Holds one page of lyrics search results. SingRingResponseParser fills in the song list, the
 * paging offsets and the total count from the navigation segment. The object also records when it
 * was created.
 */
package it.ixdevex.timcloud.singring;

import java.util.Date;
import java.util.Vector;

public class SingRingResponse {
	
	private Date responseDate;
	private String queryString;
	private int responseStartOffset;
	private int responseEndOffset;
	private int totalResultsForQuery;
	private Vector<SingRingSong> songs;

	public SingRingResponse() {
		
		super();
		// Defaults to the moment of construction; setResponseDate can replace it.
		responseDate = new Date();
		// The list is created here and has no setter, so songs are added through getSongs, which
		// hands back this same Vector rather than a copy.
		songs = new Vector<SingRingSong>();

	}

	public Date getResponseDate() {
		return responseDate;
	}

	public void setResponseDate(Date responseDate) {
		this.responseDate = responseDate;
	}

	public String getQueryString() {
		return queryString;
	}


	public void setQueryString(String query_string) {
		this.queryString = query_string;
	}


	public int getResponseStartOffset() {
		return responseStartOffset;
	}


	public void setResponseStartOffset(int response_start) {
		this.responseStartOffset = response_start;
	}

	public int getResponseEndOffset() {
		return responseEndOffset;
	}

	public void setResponseEndOffset(int response_end) {
		this.responseEndOffset = response_end;
	}


	public int getTotalResultsForQuery() {
		return totalResultsForQuery;
	}

	public void setTotalResultsForQuery(int total_results_for_query) {
		this.totalResultsForQuery = total_results_for_query;
	}


	public Vector<SingRingSong> getSongs() {
		return songs;
	}
	

	@Override
	public String toString() {
		// queryString is left out of this text.
		return "SingRingResponse [responseDate=" + responseDate
				+ ", responseStartOffset=" + responseStartOffset
				+ ", responseEndOffset=" + responseEndOffset
				+ ", totalResultsForQuery=" + totalResultsForQuery + ", songs="
				+ songs + "]";
	}


}
