/*
 * Reuses CThumbListener with the field ids "image" and "thumb".
 */
package com.dormetor.compta.listener;

import com.dormetor.kit.misc.CThumbListener;

public class PieceEcritureListener extends CThumbListener {

    public PieceEcritureListener() {
        super("image", "thumb");
    }
}
