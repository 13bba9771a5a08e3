package org.x39.bolsillo;

import android.view.View;

final class PantallaChat extends Pantalla {

    PantallaChat(EvidenciaActivity a) {
        super(a);
    }

    @Override View vista() {
        return Ui.columna(a);
    }
}
