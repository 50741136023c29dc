/*
 * Stand-in for the generated Google+ API model class com.google.api.services.plus.model.ActivityObjectAttachmentsImage
 * (google-api-client 1.5/1.6-beta generator; no served version fits): written from the tree's
 * ActivityObjectAttachments, which holds it as a field. The preview image of an attachment.
 */
package com.google.api.services.plus.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ActivityObjectAttachmentsImage extends GenericJson {

  /** The URL of the image. */
  @Key("url")
  private String url;

  /** The media type of the image. */
  @Key("type")
  private String type;

  /** The height in pixels. */
  @Key("height")
  private Long height;

  /** The width in pixels. */
  @Key("width")
  private Long width;

  public String getUrl() {
    return url;
  }

  public String getType() {
    return type;
  }

  public Long getHeight() {
    return height;
  }

  public Long getWidth() {
    return width;
  }
}
