/*
 * Extends UserServiceActivity to look up its views, route their clicks and offer a builder that
 * starts the screen. During onCreate it makes its own notifier current only while init_ and
 * super.onCreate run, so listener registration lands on this instance, then restores the previous
 * notifier and sets the layout. Each setContentView overload fires that notifier, which calls
 * onViewChanged; this fills the parent's view fields, sends clicks from ten views to the parent's
 * onClick, and calls initUI last. IntentBuilder_ chooses whether a support fragment, a platform
 * fragment or a context starts the activity.
 */
package com.obroro.xiaolong.controller.callcenter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.xiaolong.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserServiceActivity_ extends UserServiceActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Owned by this instance; it holds the listener that init_ registers and is fired after each
   * setContentView call.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier returns whichever notifier was current, so it can be put back afterwards;
    // any registration made while this one is current goes to this activity.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Runs after the notifier is restored; through the override below it triggers onViewChanged,
    // so the view fields stay null until this line.
    setContentView(R.layout.activity_userservice);
  }

  /**
   * Must run while onViewChangedNotifier_ is current, otherwise this listener would be registered
   * on another notifier and onViewChanged would never be called.
   */
  private void init_(Bundle bundle) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifies after super has inflated the layout, so that the lookups in onViewChanged can find
    // the new views.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  /**
   * The Context, platform Fragment and support Fragment variants only differ in which component
   * later starts the activity and receives any result.
   */
  public static UserServiceActivity_.IntentBuilder_ intent(Context context) {
    return new UserServiceActivity_.IntentBuilder_(context);
  }

  public static UserServiceActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new UserServiceActivity_.IntentBuilder_(fragment);
  }

  public static UserServiceActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new UserServiceActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast: if T does not match the real view type, the ClassCastException shows up at
    // the caller's assignment and not here.
    return ((T) this.findViewById(id));
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // These casts throw ClassCastException if the view with that id has another type; an id absent
    // from the layout leaves the field null.
    mTvStartTime = (TextView) hasViews.internalFindViewById(R.id.tv_starttime);
    mTvEndTime = (TextView) hasViews.internalFindViewById(R.id.tv_endtime);
    mTvBikeNo = (TextView) hasViews.internalFindViewById(R.id.tv_bikeno);
    mLayoutLast = (LinearLayout) hasViews.internalFindViewById(R.id.layout_last_ride);
    View view_layout_refund = hasViews.internalFindViewById(R.id.layout_refund);
    View view_layout_recharge = hasViews.internalFindViewById(R.id.layout_recharge);
    View view_layout_attention = hasViews.internalFindViewById(R.id.layout_attention);
    View view_layout_riding = hasViews.internalFindViewById(R.id.layout_riding);
    View view_layout_account = hasViews.internalFindViewById(R.id.layout_account);
    View view_layout_appuse = hasViews.internalFindViewById(R.id.layout_appuse);
    View view_layout_others = hasViews.internalFindViewById(R.id.layout_others);
    View view_layout_phone = hasViews.internalFindViewById(R.id.layout_phone);
    View view_tv_need_help = hasViews.internalFindViewById(R.id.tv_need_help);
    View view_viewpager = hasViews.internalFindViewById(R.id.viewpager);
    // The null check lets a layout leave out any of these ten views; all ten share the parent's
    // onClick, which has to tell them apart by view id.
    if (view_layout_refund!=null) {
      view_layout_refund.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
          UserServiceActivity_.this.onClick(view);
        }
      });
    }
    if (view_layout_recharge!=null) {
      view_layout_recharge.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
          UserServiceActivity_.this.onClick(view);
        }
      });
    }
    if (view_layout_attention!=null) {
      view_layout_attention.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
          UserServiceActivity_.this.onClick(view);
        }
      });
    }
    if (view_layout_riding!=null) {
      view_layout_riding.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
          UserServiceActivity_.this.onClick(view);
        }
      });
    }
    if (view_layout_account!=null) {
      view_layout_account.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
          UserServiceActivity_.this.onClick(view);
        }
      });
    }
    if (view_layout_appuse!=null) {
      view_layout_appuse.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
          UserServiceActivity_.this.onClick(view);
        }
      });
    }
    if (view_layout_others!=null) {
      view_layout_others.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
          UserServiceActivity_.this.onClick(view);
        }
      });
    }
    if (view_layout_phone!=null) {
      view_layout_phone.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
          UserServiceActivity_.this.onClick(view);
        }
      });
    }
    if (view_tv_need_help!=null) {
      view_tv_need_help.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
          UserServiceActivity_.this.onClick(view);
        }
      });
    }
    if (view_viewpager!=null) {
      view_viewpager.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view) {
          UserServiceActivity_.this.onClick(view);
        }
      });
    }
    // Called only after every field above is set, so initUI can use them; it runs again each time
    // a setContentView overload is called.
    initUI();
  }

  /**
   * Holds at most one fragment, set by the constructor that was used; the context comes from the
   * Context itself or from the fragment's activity.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<UserServiceActivity_.IntentBuilder_> {

    private android.support.v4.app.Fragment fragmentSupport_;
    private Fragment fragment_;

    public IntentBuilder_(Context context) {
      super(context, UserServiceActivity_.class);
    }

    public IntentBuilder_(android.app.Fragment fragment) {
      super(fragment.getActivity(), UserServiceActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), UserServiceActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Order of choice: support fragment first, then platform fragment, then an Activity context,
      // and finally any other context.
      if (fragmentSupport_!= null) {
        // On this path lastOptions is not passed on, so only the intent and request code reach the
        // fragment.
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
          } else {
            // A context that is not an Activity cannot get a result back, so requestCode is
            // dropped here and the activity is simply started.
            context.startActivity(intent, lastOptions);
          }
        }
      }
      // Returned for calls chained after the start, built on the same context whatever path was
      // taken.
      return new PostActivityStarter(context);
    }

  }

}
