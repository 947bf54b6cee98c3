// Stand-in for androidx's Fragment: a platform android.app.Fragment. The platform callbacks hand
// on to the R8-named members the app overrides, which hand back to the platform's own.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;

public class Fragment extends android.app.Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Q(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        L(savedInstanceState);
    }

    @Override
    public void onStart() {
        e0();
    }

    @Override
    public void onResume() {
        b0();
    }

    @Override
    public void onPause() {
        Z();
    }

    @Override
    public void onDestroyView() {
        U();
    }

    @Override
    public void onDestroy() {
        T();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        d0(outState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        a0(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return Y(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return P(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        J0(isVisibleToUser);
    }

    // onCreate
    public void Q(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // onActivityCreated
    public void L(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // onStart
    public void e0() {
        super.onStart();
    }

    // onResume
    public void b0() {
        super.onResume();
    }

    // onPause
    public void Z() {
        super.onPause();
    }

    // onDestroyView
    public void U() {
        super.onDestroyView();
    }

    // onDestroy
    public void T() {
        super.onDestroy();
    }

    // onSaveInstanceState
    public void d0(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // onPrepareOptionsMenu
    public void a0(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    // onOptionsItemSelected
    public boolean Y(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // onContextItemSelected
    public boolean P(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    // setUserVisibleHint
    public void J0(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    // setHasOptionsMenu(true); R8 dropped the constant
    public void D0() {
        setHasOptionsMenu(true);
    }

    // startActivity
    public void K0(Intent intent) {
        startActivity(intent);
    }

    // getActivity
    public FragmentActivity q() {
        return (FragmentActivity) getActivity();
    }

    // getContext
    public Context v() {
        return getContext();
    }

    // getLayoutInflater
    public LayoutInflater w() {
        return getLayoutInflater();
    }
}
