/*
 * Plain holder for one feed entry's title, description and cover URL.
 */
package com.norvedor.app;

public class PostItem {
    String title;
    String desc;
    String thumbnailUrl;
}
