package app.compat;

import J1.*;

/**
 * Mode-tagged byte pass-through; configure passes one class and one object per line to the given
 * registry.
 */
public final class EncodingConfig implements com.google.android.datatransport.Transformer {

    /**
     * Null until initInstance runs; public and not final, so other code can also reassign it.
     */
    public static EncodingConfig INSTANCE = null;

    /**
     * Presets for modes 1 to 3; only INSTANCE uses mode 0.
     */
    public static final EncodingConfig MODE_ONE = new EncodingConfig(1);

    public static final EncodingConfig MODE_TWO = new EncodingConfig(2);

    public static final EncodingConfig MODE_THREE = new EncodingConfig(3);

    /**
     * Any int is accepted; apply gives every mode the same result.
     */
    public final int mode;

    public EncodingConfig(int mode) {
        this.mode = mode;
    }

    /**
     * Synchronized, so concurrent first calls still create just one instance; once set, later
     * calls change nothing.
     */
    public static synchronized void initInstance() {
        if (EncodingConfig.INSTANCE == null) {
            EncodingConfig.INSTANCE = new EncodingConfig(0);
        }
    }

    // Every mode passes the bytes through unchanged.
    @Override
    public Object apply(Object obj) {
        // The cast throws ClassCastException for any argument that is not a byte[]; null passes
        // through as null.
        switch (this.mode) {
            case 2:
                return (byte[]) obj;
            default:
                return (byte[]) obj;
        }
    }

    /**
     * Each call passes a class literal and a second object; five of those objects are
     * FailingSerializer instances.
     */
    public void configure(Z1.a_2 registry) {
        registry.a(r3.class, l1_2.a);
        registry.a(p4.class, r2_2.a);
        registry.a(s3.class, m1_2.a);
        registry.a(v3.class, o1_2.a);
        registry.a(t3.class, n1_2.a);
        registry.a(u3.class, p1_2.a);
        registry.a(U2.class, N0_2.a);
        registry.a(T2.class, M0_2.a);
        registry.a(i3.class, e1_2.a);
        registry.a(j4.class, j2_2.a);
        registry.a(S2.class, L0_2.a);
        registry.a(R2.class, K0_2.a);
        registry.a(D3.class, A1_2.a);
        registry.a(J4.class, Y0_2.a);
        registry.a(f3.class, b1_2.a);
        registry.a(c3.class, X0_2.a);
        registry.a(E3.class, B1.a);
        registry.a(y2.r_2.class, g2_2.a);
        registry.a(y2.s_2.class, h2_2.a);
        registry.a(h4.class, f2_2.a);
        registry.a(y3.class, v1_2.a);
        registry.a(I4.class, u0_2.a);
        registry.a(z3.class, w1_2.a);
        registry.a(M3.class, J1_2.a);
        registry.a(P3.class, M1_2.a);
        registry.a(O3.class, L1.a);
        registry.a(N3.class, K1_2.a);
        // X3 and Y3 are paired with serializers that always throw from a.
        registry.a(X3.class, FailingSerializerThree.INSTANCE);
        registry.a(Y3.class, FailingSerializerFive.INSTANCE);
        registry.a(a4.class, Y1_2.a);
        registry.a(Z3.class, X1.a);
        registry.a(x3.class, u1_2.a);
        registry.a(b4.class, Z1_2.a);
        registry.a(c4.class, a2_2.a);
        registry.a(d4.class, b2_2.a);
        registry.a(e4.class, c2_2.a);
        registry.a(g4.class, d2_2.a);
        registry.a(f4.class, e2_2.a);
        registry.a(AudioDecoder.class, R1_2.a);
        registry.a(o3.class, j1.a);
        registry.a(TypefaceCompatUtil.class, T1_2.a);
        registry.a(T3.class, S1_2.a);
        registry.a(TaskStatusHelper.class, U1_2.a);
        registry.a(i4.class, i2_2.a);
        registry.a(v4.class, x2_2.a);
        registry.a(G2.class, z0_2.a);
        registry.a(E2_2.class, x0_2.a);
        registry.a(D2_2.class, w0_2.a);
        registry.a(F2.class, y0_2.a);
        registry.a(I2_2.class, B0_2.a);
        registry.a(H2_2.class, A0_2.a);
        registry.a(J2_2.class, C0_2.a);
        registry.a(K2.class, D0_2.a);
        registry.a(L2_2.class, E0_2.a);
        registry.a(M2_2.class, F0_2.a);
        registry.a(N2_2.class, G0_2.a);
        registry.a(L.class, q0_2.a);
        registry.a(N_2.class, s0_2.a);
        registry.a(M_2.class, r0_2.a);
        registry.a(m3.class, h1_2.a);
        registry.a(MediaItemParcels.class, O0_2.a);
        registry.a(m_2.class, P_2.a);
        registry.a(l_2.class, Q_2.a);
        registry.a(a3.class, U0_2.a);
        registry.a(o_2.class, S_2.a);
        registry.a(n_2.class, T_2.a);
        registry.a(u_2.class, Y_2.a);
        registry.a(t_2.class, Z_2.a);
        // q_2 and p_2 are paired with serializers that always throw from a.
        registry.a(q_2.class, FailingSerializerOne.INSTANCE);
        registry.a(p_2.class, FailingSerializerSix.INSTANCE);
        registry.a(A_2.class, e0_2.a);
        registry.a(z_2.class, f0_2.a);
        registry.a(E_2.class, i0_2.a);
        registry.a(D.class, j0_2.a);
        registry.a(K_2.class, o0_2.a);
        registry.a(J_2.class, p0.a);
        registry.a(G_2.class, k0_2.a);
        registry.a(F_2.class, l0.a);
        registry.a(I_2.class, m0.a);
        registry.a(H_2.class, n0_2.a);
        registry.a(D4.class, m2_2.a);
        registry.a(w4.class, P0_2.a);
        registry.a(A4.class, t1_2.a);
        registry.a(z4.class, s1_2.a);
        registry.a(x4.class, Z0_2.a);
        registry.a(C4.class, l2_2.a);
        registry.a(B4.class, k2_2.a);
        registry.a(E4.class, n2_2.a);
        registry.a(y4.class, f1_2.a);
        registry.a(H4.class, z2.a);
        registry.a(G4.class, A2_2.a);
        registry.a(F4.class, y2_2.a);
        registry.a(k4.class, o2_2.a);
        registry.a(l3.class, g1_2.a);
        registry.a(p3.class, k1_2.a);
        registry.a(C2_2.class, v0_2.a);
        registry.a(g3.class, c1_2.a);
        registry.a(n3.class, i1_2.a);
        // b3 is paired with a serializer that always throws from a.
        registry.a(b3.class, FailingSerializerTwo.INSTANCE);
        registry.a(X2.class, R0_2.a);
        registry.a(Y2.class, S0_2.a);
        registry.a(W2.class, Q0_2.a);
        registry.a(Z2.class, T0_2.a);
        registry.a(e.a_2.class, r1_2.a);
        registry.a(w3.class, q1_2.a);
        registry.a(k_2.class, O_2.a);
        registry.a(s4.class, u2_2.a);
        registry.a(u4.class, w2_2.a);
        registry.a(t4.class, v2_2.a);
        registry.a(B2_2.class, t0_2.a);
        registry.a(Q2_2.class, J0_2.a);
        registry.a(P2_2.class, I0_2.a);
        registry.a(O2_2.class, H0_2.a);
        registry.a(A3.class, x1_2.a);
        registry.a(C3.class, z1_2.a);
        registry.a(B3.class, y1_2.a);
        registry.a(s_2.class, W_2.a);
        registry.a(r_2.class, X_2.a);
        registry.a(F3.class, C1_2.a);
        registry.a(I3.class, F1_2.a);
        registry.a(G3.class, D1_2.a);
        registry.a(H3.class, E1_2.a);
        registry.a(w.class, a0_2.a);
        registry.a(v.class, b0_2.a);
        registry.a(m4.class, q2_2.a);
        registry.a(l4.class, p2_2.a);
        registry.a(q4.class, s2_2.a);
        registry.a(r4.class, t2_2.a);
        registry.a(Q3.class, N1_2.a);
        registry.a(S3.class, Q1_2.a);
        registry.a(R3.class, O1_2.a);
        registry.a(M1.b_2.class, P1_2.a);
        registry.a(C_2.class, g0_2.a);
        registry.a(B_2.class, h0_2.a);
        registry.a(h3.class, d1_2.a);
        registry.a(d3.class, a1_2.a);
        registry.a(J3.class, G1_2.a);
        registry.a(L3.class, I1_2.a);
        registry.a(K3.class, H1_2.a);
        registry.a(y_2.class, c0_2.a);
        registry.a(x_2.class, d0_2.a);
    }
}
