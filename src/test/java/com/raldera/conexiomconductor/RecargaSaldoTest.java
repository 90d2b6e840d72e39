/*
 * Tops up the logged-in operator's balance. The screen shows the back-end balance and an empty
 * list of references. Choosing the second amount and confirming generates a reference, which a
 * toast reports and the list then shows first.
 */
package com.raldera.conexiomconductor;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RecargaSaldoTest extends AppTestBase {

    @Test
    public void topUpShowsBalanceAndListsTheNewReference() {
        login("juan", "taxi123");
        RecargaSaldo screen = Robolectric.buildActivity(RecargaSaldo.class).setup().get();
        assertEquals("$125.50", ((TextView) screen.findViewById(R.id.saldo_operador)).getText().toString());
        ViewGroup scroll = screen.findViewById(R.id.scrollView);
        // The scroll view's single LinearLayout holds one child per reference, and there are none
        // yet.
        assertEquals(0, ((LinearLayout) scroll.getChildAt(0)).getChildCount());

        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        tap(screen.findViewById(R.id.boton_aceptar));
        AlertDialog confirm = dialog();
        assertEquals("$200", ((TextView) confirm.findViewById(R.id.monto_referencia)).getText().toString());
        tap(confirm.findViewById(R.id.boton_confirmar));

        assertEquals("Referencia generada: REF-10-00001", toast());
        LinearLayout list = (LinearLayout) scroll.getChildAt(0);
        LinearLayout reference = (LinearLayout) list.getChildAt(0);
        // In a reference card, child 1 is the code, child 2 the amount and child 4 the payment
        // state.
        assertEquals("REF-10-00001", ((TextView) reference.getChildAt(1)).getText().toString());
        assertEquals("Monto: 200.00", ((TextView) reference.getChildAt(2)).getText().toString());
        assertEquals("Pagado: Sin pagar", ((TextView) reference.getChildAt(4)).getText().toString());
    }
}
