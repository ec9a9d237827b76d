/*
 * Shows a list of proxy entries fetched from a JSON endpoint after checking connectivity in
 * stages. On launch, checkConnection looks at the device's active network, then sendSimpleRequest
 * sends an HTTP probe, then checkDomainAvailable probes the API endpoint, and only then does
 * getData load and parse the list into a RecyclerView. The two probes run asynchronously through
 * OkHttp: each creates a fresh CountDownLatch, and its callbacks set a shared boolean flag and
 * count the latch down. A background thread awaits the latch, reads the flag and posts any UI work
 * back with runOnUiThread. Each failure shows a dialog whose retry button restarts that stage, and
 * drawer menu items open the share, rate, about and exit actions.
 */
package com.quatavo.ninjamtprotograbber

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.navigation.NavigationView
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.ios.IosEmojiProvider

import java.io.IOException
import java.net.MalformedURLException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.concurrent.CountDownLatch

import kotlin.concurrent.thread

import kotlinx.android.synthetic.main.activity_main.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Acts as its own drawer item listener, which is registered in onCreate.
 */
class MainActivity : AppCompatActivity(),NavigationView.OnNavigationItemSelectedListener{

    /**
     * Written by the OkHttp callbacks in sendSimpleRequest and read only after
     * countdownlatchSimpleReqest has been awaited, so the read sees the result of the latest
     * probe.
     */
    var isInternetConnected = false
    /**
     * Written by the checkDomainAvailable callbacks and read by Simplethread once countDownLatch
     * reaches zero.
     */
    var isUrlAvailable = false

    /**
     * Used both for the availability probe and for the actual data fetch in getData.
     */
    private val urlApi="https://api.example:1337/allproxies"
    private lateinit var requestQueue: RequestQueue
    /**
     * Reassigned with a count of one on every sendSimpleRequest call, so any wait depends on
     * sendSimpleRequest having run first. Being lateinit, awaiting it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var countdownlatchSimpleReqest:CountDownLatch
    /**
     * Reassigned on every checkDomainAvailable call under the same rule as
     * countdownlatchSimpleReqest.
     */
    lateinit var countDownLatch:CountDownLatch
    /**
     * Holds only the dialog built when parsing fails in getData.
     */
    private lateinit var alertDialog:AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EmojiManager.install(IosEmojiProvider())

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The two zero arguments are the string resource ids for the open and close descriptions,
        // and syncState draws the drawer indicator on the toolbar.
        val toggle=ActionBarDrawerToggle(this,drawerlayout_id,toolbar,0,0)
        toggle.syncState()

        navview_id.setNavigationItemSelectedListener(this)

        // A single queue is reused by every getData call for the life of the activity.
        requestQueue =  Volley.newRequestQueue(this)

        // Pull to refresh calls getData directly and skips the network and domain checks.
        swiptorefresh_id.setOnRefreshListener {
            getData()
        }

        // waits for the domain check, then loads the data or offers a retry
        class Simplethread : Thread() {
            /**
             * Runs off the main thread because await blocks. checkDomainAvailable has to run
             * before the await, since that is where the awaited latch is created.
             */
            override fun run() {
                checkDomainAvailable()
                countDownLatch.await()
                runOnUiThread {


                    // The dialog cannot be cancelled, so the user must either retry, which starts
                    // a new Simplethread and repeats the domain probe, or exit.
                    if (!isUrlAvailable) {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("وضعیت اتصال")
                            .setMessage("دامنه ای برای اتصال یافت نشد\nدر صورت بر خورد با این پیغام منتظر برطرف شدن مشکل باشید ")


                            .setCancelable(false)

                            .setPositiveButton("بررسی مجدد") { dialog: DialogInterface?, i: Int ->
                                Simplethread().start()
                            }
                            .setNeutralButton("خارج شدن از برنامه") { dialog: DialogInterface?, i: Int ->

                                finishAffinity()
                            }
                            .create()
                            .show()

                    }

                    // api is available for getting data
                    else {

                        // The swipe container becomes visible only after the endpoint has
                        // answered.
                        swiptorefresh_id.visibility=View.VISIBLE
                        getData()
                    }


                }
            }
        }

            // check network connection and domain availability
            fun checkConnection() {
                // activeNetworkInfo is null when no network exists, and a network can be available
                // without being connected, so all three conditions are required.
                val cmg = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val netInfo = cmg.activeNetworkInfo
                if (netInfo != null && netInfo.isAvailable && netInfo.isConnected) {

                    try {
                        // Waiting on the latch blocks, so the probe and its follow-up run on a new
                        // thread and the UI stays responsive.
                        thread {
                            sendSimpleRequest()
                            countdownlatchSimpleReqest.await()
                            // This is true whenever any HTTP response arrived, because onResponse
                            // sets it whatever the status code is. Only a transport failure leaves
                            // it false.
                            if (isInternetConnected)
                            {
                                //internet connected
                                //sending http request to server , checking server is online for API service

                                Simplethread().start()

                            }
                            else
                            {
                                //internet does not connected


                                    runOnUiThread {

                                        // Hides the loading indicators that sendSimpleRequest
                                        // showed before the dialog appears.
                                        progressbar_id.visibility=View.INVISIBLE
                                        textview_onloading.visibility=View.INVISIBLE

                                        AlertDialog.Builder(this@MainActivity)
                                            .setTitle("وضعیت")
                                            .setMessage("شما به شبکه متصل هستید اما به اینترنت خیر , بررسی کنید و مجدد از برنامه استفاده کنید")
                                            .setPositiveButton("امتحان مجدد") {dialog: DialogInterface?, which: Int ->

                                                checkConnection()

                                            }
                                            .setCancelable(false)
                                            .create()
                                            .show()

                                    }


                                }
                        }

                    }


                    catch (e: MalformedURLException) {

                        Toast.makeText(this, "etesal barghar nist", Toast.LENGTH_SHORT).show()
                    } catch (e: IOException) {
                        Toast.makeText(this, "khatai rokh dad", Toast.LENGTH_SHORT).show()
                    }

                }
                else
                {
                    // not connected to Internet
                    progressbar_id.visibility=View.INVISIBLE
                    textview_onloading.visibility=View.INVISIBLE

                    // This branch runs on the calling thread, which is the main thread at launch
                    // and when the dialog button is pressed, so views are touched directly.
                    AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("وضعیت")
                        .setMessage("شما به شبکه متصل نیستید")

                        .setPositiveButton("امتحان مجدد") {dialog: DialogInterface?, which: Int ->

                            checkConnection()

                        }

                        .create()
                        .show()



                }
            }




        //check connection when opening app
        checkConnection()



    }


    @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun sendSimpleRequest() {

        // Posted to the UI thread because this method is called from the background thread in
        // checkConnection.
        runOnUiThread {

            progressbar_id.visibility=View.VISIBLE
            textview_onloading.visibility=View.VISIBLE


        }

        // A fresh latch is needed for each probe, because a latch already at zero from an earlier
        // run would let the waiter continue before this request finishes.
        countdownlatchSimpleReqest=CountDownLatch(1)

            val client = OkHttpClient()

            val request = Request.Builder()

                .url("https://google.com")
                .build()

            // enqueue returns at once, and the callbacks run on OkHttp's threads. The waiting
            // thread sees the outcome only through isInternetConnected and the latch.
            client.newCall(request)
                .enqueue(object : Callback
                {
                    override fun onFailure(call: Call, e: IOException)
                    {

                     isInternetConnected=false
                        countdownlatchSimpleReqest.countDown()




                    }

                    override fun onResponse(call: Call, response: Response)
                    {
                      // Closing the response releases its connection. The status code is never
                      // checked, so a 404 or 500 response still counts as connected.
                      response.close()
                      isInternetConnected=true
                        countdownlatchSimpleReqest.countDown()

                    }

                })



    }


    @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun checkDomainAvailable()
    {

        // The latch is replaced before enqueueing so that the callbacks count down the same
        // instance that Simplethread will await.
        countDownLatch= CountDownLatch(1)
        val client = OkHttpClient()

        val request = Request.Builder()

            .url(urlApi)
            .build()

        client.newCall(request)
            .enqueue(object : Callback
            {
                override fun onFailure(call: Call, e: IOException)
                {


                    isUrlAvailable=false
                    countDownLatch.countDown()




                }

                override fun onResponse(call: Call, response: okhttp3.Response)
                {
                    response.close()
                    // Any HTTP response, even an error status, marks the endpoint available. DNS,
                    // timeout or TLS failures go to onFailure instead.
                    isUrlAvailable=true

                    countDownLatch.countDown()


                }

            })


    }

    //getting data from server and assign to recyclerview
    fun getData()
    {
        // A new list is built on each call, so a refresh replaces the shown entries instead of
        // adding to them.
        val modelList=ArrayList<DataModel>()
        val jsonObjectRequest=
            JsonObjectRequest(com.android.volley.Request.Method.GET, urlApi,null,
                com.android.volley.Response.Listener { response ->

                    try {

                        // Expects a top-level object with a "msg" array whose element at index 1
                        // has a "postedProxies" array. Any missing key or index throws a
                        // JSONException, which the catch below handles.
                        val jsonArray=response.getJSONArray("msg")


                            val obj= jsonArray.getJSONObject(1)

                            val postproxy=obj.getJSONArray("postedProxies")



                            for (i in 0 until postproxy.length()){
                                val obj=postproxy.getJSONObject(i)
                                val url:String=obj.getString("url")


                               val linkurl=url.replaceBefore("proxy?","tg://")
                               // Takes the text after "server=" and cuts it at the next "&", which
                               // gives "a" in the example above. If "server=" is missing,
                               // substringAfter returns the whole url.
                               val serversubstring=url.substringAfter("server=")
                               val serveraddress=serversubstring.substringBefore("&")


                                // Uses the same cut as the server, so port=443& yields "443". The
                                // port is kept as a String.
                                val portsubstring=url.substringAfter("port=")
                                val port=portsubstring.substringBefore("&")

                                    // There is no "&" cut here, so everything after "secret=" is
                                    // kept, including any parameters that follow it.
                                    val serversecret=url.substringAfter("secret=")



                                val country=obj.getString("country")
                                // The DataModel arguments go in the order server, secret, port, tg
                                // link, country.
                                val model=DataModel(serveraddress,
                                    serversecret
                                    ,port
                                    ,linkurl
                                    ,country)
                                modelList.add(model)


                            }



                        // With reverseLayout and stackFromEnd both set, the last parsed entry is
                        // shown first.
                        val layoutManager= LinearLayoutManager(this)
                        //reverse recyclerview
                        layoutManager.reverseLayout=true
                        layoutManager.stackFromEnd=true
                        recyclerview_id.layoutManager=layoutManager
                        // A new adapter is attached on every fetch, rather than the old one being
                        // updated.
                        recyclerview_id.adapter=Recyclerview_Adapter(modelList,this)
                        textview_itemcound_actionbar.text="${modelList.size} Proxy Found"
                        // Stops the refresh spinner whether the fetch came from a swipe or from
                        // the startup chain.
                        swiptorefresh_id.isRefreshing=false


                        progressbar_id.visibility=View.INVISIBLE
                        textview_onloading.visibility=View.INVISIBLE


                    }
                    catch (e:Exception){
                        // Catches any failure while parsing or binding, and clears the spinner and
                        // indicators so the screen does not stay in the loading state.
                        swiptorefresh_id.isRefreshing=false


                        progressbar_id.visibility=View.INVISIBLE
                        textview_onloading.visibility=View.INVISIBLE

                        // Unlike the other dialogs, this one keeps the builder's default
                        // cancelable setting, so the user can also dismiss it with back.
                        alertDialog=AlertDialog.Builder(this)

                            .setTitle("وضعیت")
                            .setMessage("مشکلی در اتصال به سرور پیش آمد")
                            .setPositiveButton("اتصال مجدد") {dialog: DialogInterface?, which: Int ->

                                getData()

                            }
                            .setNegativeButton("خروج از برنامه") {dialog: DialogInterface?, which: Int ->

                                finishAffinity()

                            }.show()

                    }



                }
                ,com.android.volley.Response.ErrorListener { error ->
                    error.printStackTrace()
                    // Volley calls this for network errors, non-2xx responses and bodies that
                    // cannot be parsed as JSON. The listeners run on the main thread, so views are
                    // touched directly.
                    swiptorefresh_id.isRefreshing=false


                    progressbar_id.visibility=View.INVISIBLE
                    textview_onloading.visibility=View.INVISIBLE


                        // Not cancelable, so the user must retry the fetch or exit.
                        AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle("وضعیت")
                            .setMessage("مشکلی در اتصال به سرور پیش آمد\nدر صورتی که به اینترنت متصل نیستید , اتصال رو برقرار کنید و مجدد بررسی کنید")
                            .setPositiveButton("اتصال مجدد") {dialog: DialogInterface?, which: Int ->

                                getData()

                            }
                            .setNegativeButton("خروج از برنامه") {dialog: DialogInterface?, which: Int ->

                                finishAffinity()

                            }.show()



                })

        // The request runs asynchronously, and one of the two listeners above runs when it
        // completes.
        requestQueue.add(jsonObjectRequest)


    }


    /**
     * Returning true marks the item as selected, and the drawer closes for every item, including
     * unknown ids.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when(item.itemId){

            // Starts a new instance of this activity on top of the current one, which runs the
            // whole startup check chain again.
            R.id.home_menu_id -> homeIntentMenu()
            R.id.share_menu_id -> shareIntentMenu()
            R.id.rateus_menu_id -> rateUsMenu()
            R.id.aboutus_menu_id -> aboutUsDialogViewMenu()
            // Finishes this activity together with every activity below it in the same task.
            R.id.exit_menu_id ->   finishAffinity()
        }

        drawerlayout_id.closeDrawer(GravityCompat.START)

        return true
    }

    private fun rateUsMenu() {
        // The market scheme is handled by a store app. If no app handles it,
        // ActivityNotFoundException leads to a web page for the same package id.
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

        try {
            startActivity(goToMarket);
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")));

        }
    }

    private fun aboutUsDialogViewMenu() {

        // Inflated with no parent, because the dialog's setView attaches the layout later.
        val aboutUsLayout= layoutInflater.inflate(R.layout.aboutus_dialog,null,false)

        try {
            // If the package lookup fails, the version TextView keeps its layout default text.
            val pInfo= packageManager.getPackageInfo(packageName,0)
            val version=pInfo.versionName

            val textversion=aboutUsLayout.findViewById<TextView>(R.id.textview_version)
                textversion.text="version $version"

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // show returns the dialog, which is kept so that the layout's own button can dismiss it.
        val aler=AlertDialog.Builder(this)
            .setView(aboutUsLayout)
            .show()

        aboutUsLayout.findViewById<Button>(R.id.btn_aboutus).setOnClickListener {

            aler.dismiss()

        }

        aboutUsLayout.findViewById<ImageView>(R.id.telegram_ico).setOnClickListener {

            val intent=Intent(Intent.ACTION_VIEW)
            intent.data=Uri.parse("https://t.me/example_channel")
            // resolveActivity returns null when no app can open the link, and then the tap does
            // nothing instead of throwing.
            if (intent.resolveActivity(packageManager) != null)
            {
                startActivity(Intent.createChooser(intent,"connect with ..."))

            }

        }

        aboutUsLayout.findViewById<ImageView>(R.id.email_ico).setOnClickListener {

            val intent= Intent(Intent.ACTION_SENDTO)
            intent.type="text/plain"
            // Assigning data after type clears the type, so the intent carries only the mailto
            // uri. With ACTION_SENDTO, that limits the handlers to email apps.
            intent.data= Uri.parse("mailto:support@mail.example")
            intent.putExtra(Intent.EXTRA_SUBJECT,"Support")
            if (intent.resolveActivity(packageManager) != null)
            {
                startActivity(intent)

            }

        }




    }

    private fun shareIntentMenu() {
        val intent=Intent(Intent.ACTION_SEND)
        intent.type="text/plain"
        intent.putExtra(Intent.EXTRA_TITLE,"Download App")
        // The shared link uses a fixed package id and not packageName.
        val message="https://play.google.com/store/apps/details?id=com.alwaysup.ninjamtprotograbber"
        intent.putExtra(Intent.EXTRA_TEXT,message)
        startActivity(Intent.createChooser(intent,"Share With ..."))
    }

    private fun homeIntentMenu() {

        // No intent flags are set, so each selection adds another instance to the back stack.
        startActivity(Intent(this,MainActivity::class.java))
    }



}
