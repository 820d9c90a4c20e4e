package com.quanenix.loader;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Images loaded from the class path, each created once and kept.
 */
public class ImageFactory {

	private static final Map<String, Image> images = new HashMap<String, Image>();

	/**
	 * @param path class path resource, e.g. "/icons/add.jpg"
	 */
	public static Image getImage(String path) {
		Image image = images.get(path);
		if (image == null) {
			image = ImageDescriptor.createFromURL(ImageFactory.class.getResource(path)).createImage();
			images.put(path, image);
		}
		return image;
	}
}
