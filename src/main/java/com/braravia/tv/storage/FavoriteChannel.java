/*
 * Holds one row of the favorite table, built by DatabaseHelper.toFavorite from _id, name, channel
 * id and streaming URL; it has no favorite flag.
 */
package com.braravia.tv.storage;

/**
 * FavoriteChannel
 */
public class FavoriteChannel {
	private long id;
	private String name;
	private String channelId;
	private String streamingUrl;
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

}
