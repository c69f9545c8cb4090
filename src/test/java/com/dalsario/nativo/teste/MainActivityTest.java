/*
 * Each test launches MainActivity with Robolectric and drives it through resume, pause, stop and
 * destroy with an ActivityController. It then reads the activity's shadow for the permission
 * request and the service intents it issued. The shadow queues stopped service intents in order,
 * so some tests first drain the stop issued by setup before checking later ones. sobeServico plays
 * Android's part after a start request, so the service's own reaction can be checked.
 */
package com.dalsario.nativo.teste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1 to 4: MainActivity launched and driven through its lifecycle as Android does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String NOTIFICACAO = "android.permission.POST_NOTIFICATIONS";

    private static void assertServico(Intent intent) {
        assertEquals(ServicoJogo.class.getName(), intent.getComponent().getClassName());
    }

    /** What Android does after startForegroundService: the service's start runs. */
    private static ServicoJogo sobeServico() {
        // create followed by startCommand with flags 0 and start id 1 runs onCreate and then
        // onStartCommand; get returns the service instance for shadow checks.
        return Robolectric.buildService(ServicoJogo.class).create().startCommand(0, 1).get();
    }

    @Test
    public void iniciarMarcaRodandoEPedeNotificacaoUmaVez() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.rodando);
        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        assertEquals(7301, pedido.requestCode);
        assertEquals(NOTIFICACAO, pedido.requestedPermissions[0]);
    }

    @Test
    public void comPermissaoNadaEPedido() {
        // Granted before launch, the permission must lead to no request at all, so the shadow
        // reports null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICACAO);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void sairLigaOServicoEVoltarDesliga() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity s = shadowOf(c.get());
        // Resuming during setup already issues a stop for ServicoJogo, which the test expects
        // before any start.
        assertServico(s.getNextStoppedService());
        c.pause();
        assertServico(s.getNextStartedService());
        sobeServico();
        c.resume();
        assertServico(s.getNextStoppedService());
    }

    @Test
    public void voltarAntesDeOServicoSubirSoParaEmPrimeiroPlano() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity s = shadowOf(c.get());
        // Discards the stop from setup, so the null check below sees only what pause and resume
        // produce.
        s.getNextStoppedService();
        // Stopped before its start enters the foreground, the service would make Android crash the app.
        c.pause().resume();
        assertNull(s.getNextStoppedService());
        ServicoJogo servico = sobeServico();
        // Although no stop was sent, the service still enters the foreground once started and then
        // stops itself.
        assertNotNull(shadowOf(servico).getLastForegroundNotification());
        assertTrue(shadowOf(servico).isStoppedBySelf());
    }

    @Test
    public void pausaAoTerminarNaoLigaOServico() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Finishing first makes the following pause part of closing, which must not start the
        // service.
        c.get().finish();
        c.pause();
        assertNull(shadowOf(c.get()).getNextStartedService());
    }

    @Test
    public void fecharLimpaRodandoEDesligaOServico() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity s = shadowOf(c.get());
        s.getNextStoppedService();
        c.pause().stop();
        sobeServico();
        // The service is up by now, so destroy must both clear the static flag and send a stop.
        c.destroy();
        assertFalse(MainActivity.rodando);
        assertServico(s.getNextStoppedService());
    }
}
