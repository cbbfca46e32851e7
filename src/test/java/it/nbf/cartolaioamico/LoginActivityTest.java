package it.nbf.cartolaioamico;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void senzaListaMostraSoloAiuto() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_txtErrors).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_btnHelp).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_btnLang).getVisibility());
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.login_llScroll)).getChildCount());
    }
}
