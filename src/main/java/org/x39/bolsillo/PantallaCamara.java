package org.x39.bolsillo;

import android.view.View;

final class PantallaCamara extends Pantalla {

    PantallaCamara(EvidenciaActivity a) {
        super(a);
    }

    @Override View vista() {
        return Ui.columna(a);
    }
}
