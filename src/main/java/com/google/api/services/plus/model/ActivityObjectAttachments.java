package com.google.api.services.plus.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * An attachment of an activity object.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Google Plus API.
 * </p>
 */
public final class ActivityObjectAttachments extends GenericJson {

  /** The display name, e.g. title. This is technically a String. The title of the video. */
  @Key("displayName")
  private String displayName;

  /**
   * When the object corresponds to an image this is an object that
   * contains a url to the full image, its height, width, and mime type.
   */
  @Key("fullImage")
  private ActivityObjectAttachmentsFullImage fullImage;

  /** The link to the video. */
  @Key("url")
  private String url;

  /** The preview image for photos or videos. */
  @Key("image")
  private ActivityObjectAttachmentsImage image;

  /** If the attachment is an article, this property contains a snippet of text from
	the article. It can also include descriptions for other types. */
  @Key("content")
  private String content;

  /** May contain oembed information for some object types. */
  @Key("embed")
  private ActivityObjectAttachmentsEmbed embed;

  /** The ID of the attachment. */
  @Key("id")
  private String id;

  /** The type of media ("video"). */
  @Key("objectType")
  private String objectType;

  /**
   * The display name, e.g. title. This is technically a String. The title of the video.
   * @return value or {@code null} for none
   */
  public String getDisplayName() {
    // GenericJson keeps JSON keys that have no @Key field in its map, so unknown attachment
    // properties are not lost.
    return displayName;
  }

  /**
   * The display name, e.g. title. This is technically a String. The title of the video.
   * @param displayName displayName or {@code null} for none
   */
  public ActivityObjectAttachments setDisplayName(String displayName) {
    // Setters return this so that calls can be chained when building an attachment.
    this.displayName = displayName;
    return this;
  }

  /**
   * When the object corresponds to an image this is an object that
   * contains a url to the full image, its height, width, and mime type.
   * @return value or {@code null} for none
   */
  public ActivityObjectAttachmentsFullImage getFullImage() {
    // fullImage is the full-size image; image is only the preview, and either may be null on its
    // own.
    return fullImage;
  }

  /**
   * When the object corresponds to an image this is an object that
   * contains a url to the full image, its height, width, and mime type.
   * @param fullImage fullImage or {@code null} for none
   */
  public ActivityObjectAttachments setFullImage(ActivityObjectAttachmentsFullImage fullImage) {
    this.fullImage = fullImage;
    return this;
  }

  /**
   * The link to the video.
   * @return value or {@code null} for none
   */
  public String getUrl() {
    return url;
  }

  /**
   * The link to the video.
   * @param url url or {@code null} for none
   */
  public ActivityObjectAttachments setUrl(String url) {
    this.url = url;
    return this;
  }

  /**
   * The preview image for photos or videos.
   * @return value or {@code null} for none
   */
  public ActivityObjectAttachmentsImage getImage() {
    // Returns null when the response has no "image" key, for example for plain links.
    return image;
  }

  /**
   * The preview image for photos or videos.
   * @param image image or {@code null} for none
   */
  public ActivityObjectAttachments setImage(ActivityObjectAttachmentsImage image) {
    this.image = image;
    return this;
  }

  /**
   * If the attachment is an article, this property contains a snippet of text from
	the article. It can also include descriptions for other types.
   * @return value or {@code null} for none
   */
  public String getContent() {
    return content;
  }

  /**
   * If the attachment is an article, this property contains a snippet of text from
	the article. It can also include descriptions for other types.
   * @param content content or {@code null} for none
   */
  public ActivityObjectAttachments setContent(String content) {
    this.content = content;
    return this;
  }

  /**
   * Maybe oembed information for some object type.
   * @return value or {@code null} for none
   */
  public ActivityObjectAttachmentsEmbed getEmbed() {
    // Returns null unless the response carried an "embed" object; callers must check for null
    // before use.
    return embed;
  }

  /**
   * Maybe oembed information for some object type.
   * @param embed embed or {@code null} for none
   */
  public ActivityObjectAttachments setEmbed(ActivityObjectAttachmentsEmbed embed) {
    this.embed = embed;
    return this;
  }

  /**
   * The ID of the attachment.
   * @return value or {@code null} for none
   */
  public String getId() {
    return id;
  }

  /**
   * The ID of the attachment.
   * @param id id or {@code null} for none
   */
  public ActivityObjectAttachments setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * The type of media ("video").
   * @return value or {@code null} for none
   */
  public String getObjectType() {
    // The value is the raw string from the response and is not checked against any set of types.
    return objectType;
  }

  /**
   * The type of media ("video").
   * @param objectType objectType or {@code null} for none
   */
  public ActivityObjectAttachments setObjectType(String objectType) {
    this.objectType = objectType;
    return this;
  }

}
