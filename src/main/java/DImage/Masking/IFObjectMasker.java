package DImage.Masking;

import ij.ImagePlus;
import ij.process.ImageProcessor;

public interface IFObjectMasker { // transform grey-level image into binary masking image

    // grey level intensity image to binary mask
    public ImagePlus masking(ImagePlus... imgs) throws Exception;

    /**
     * Single-slice form of the same conversion, returning a binary processor.
     */
    public ImageProcessor masking(ImageProcessor... imgs) throws Exception;
}
