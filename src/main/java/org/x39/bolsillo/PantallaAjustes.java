package org.x39.bolsillo;

import android.view.View;

final class PantallaAjustes extends Pantalla {

    PantallaAjustes(EvidenciaActivity a) {
        super(a);
    }

    @Override View vista() {
        return Ui.columna(a);
    }
}
