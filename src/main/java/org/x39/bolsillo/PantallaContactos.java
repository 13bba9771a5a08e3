package org.x39.bolsillo;

import android.view.View;

final class PantallaContactos extends Pantalla {

    PantallaContactos(EvidenciaActivity a) {
        super(a);
    }

    @Override View vista() {
        return Ui.columna(a);
    }
}
