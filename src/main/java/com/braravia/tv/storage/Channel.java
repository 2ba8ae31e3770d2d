/*
 * Plain holder for one row of the channels table, filled by DatabaseHelper.toChannel; toString
 * returns only the name.
 */
package com.braravia.tv.storage;

/**
 * Channel
 */
public class Channel {
	private long id;
	private String name;
	private String channelId;
	private String streamingUrl;
	/**
	 * Holds the text "true" or "false", written from the boolean in the channel list reply.
	 */
	private String favorite;

	public String getName() {
		return name;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getStreamingUrl() {
		return streamingUrl;
	}
	public void setStreamingUrl(String streamingUrl) {
		this.streamingUrl = streamingUrl;
	}
	
	public String getFavorite() {
		return favorite;
	}
	public void setFavorite(String favorite) {
		this.favorite = favorite;
	}
	
    @Override
    public String toString() {
      return (name);
    }
}
