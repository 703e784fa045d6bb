package com.brarorio.nortemex.activity;

import androidx.appcompat.app.AppCompatActivity;

// 各页面的公共基类
public class BaseActivity extends AppCompatActivity {}
