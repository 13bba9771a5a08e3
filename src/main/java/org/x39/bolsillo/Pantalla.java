package org.x39.bolsillo;

import android.view.View;

/** Una pestaña de la app: arma su vista con {@link Ui} y se entera de lo que cambia. */
abstract class Pantalla {

    final EvidenciaActivity a;

    Pantalla(EvidenciaActivity a) {
        this.a = a;
    }

    /** La vista entera de la pestaña, armada de nuevo cada vez que se muestra. */
    abstract View vista();

    /** Se deja la pestaña o se pausa la app. */
    void alSalir() {}

    /** La app vuelve a primer plano con esta pestaña. */
    void alVolver() {}

    /** El chat (o Orbot) avisó de un cambio, ya en el hilo de la vista; null si es de estado. */
    void cambio(String huellaContacto) {}
}
